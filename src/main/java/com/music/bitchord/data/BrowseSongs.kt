/*
 * One browse response feeds both the song page and, for VL browses, the owned value, so no second
 * request is made.
 */
package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser

/**
 * One page of songs for [browseId]. For a `VL<playlistId>` browse the
 * playlist's ownership details are parsed as well.
 */
suspend fun browseSongs(browseId: String): YtMusicRepository.SongPage {
    val response = Innertube.browse(browseId)
    val page = YtMusicRepository.pageOf(response)
    // Other browse IDs return the page exactly as pageOf built it.
    return if (browseId.startsWith("VL"))
        page.copy(owned = InnertubeParser.parsePlaylistOwned(response))
    else page
}
