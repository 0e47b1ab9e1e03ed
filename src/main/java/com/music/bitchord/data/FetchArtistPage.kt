/*
 * Parses one artist browse response, then may swap in a fuller paged song list; the page is
 * returned even if that swap fails.
 */
package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser
import com.music.bitchord.data.model.ArtistPage

/** One artist page. When it links to more songs, its songs are replaced by the
 *  full paged list, if that list can be fetched and is not empty. */
suspend fun artistPage(browseId: String): ArtistPage {
    var page = InnertubeParser.parseArtistPage(Innertube.browse(browseId))
    val moreSongsBrowseId = page.moreSongsBrowseId
    if (moreSongsBrowseId != null) {
        // Any paging failure yields null, leaving the page's original songs in place.
        val paged = runCatching { YtMusicRepository.songsPaged(moreSongsBrowseId) }.getOrNull()
        if (!paged.isNullOrEmpty()) page = page.copy(songs = paged)
    }
    return page
}
