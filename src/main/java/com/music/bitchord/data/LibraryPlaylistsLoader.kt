/*
 * Fetches the liked-playlists browse feed through Innertube and parses it into shelf items, with
 * no error catching here.
 */
package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser
import com.music.bitchord.data.model.ShelfItem

suspend fun loadLibraryPlaylists(): List<ShelfItem> {
    val json = Innertube.browse("FEmusic_liked_playlists")
    return InnertubeParser.parseLibraryItems(json)
}
