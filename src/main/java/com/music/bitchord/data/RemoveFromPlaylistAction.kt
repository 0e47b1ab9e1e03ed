/*
 * Invoking the object passes the stored playlist id and entry pairs unchanged to
 * Innertube.removeFromPlaylist.
 */
package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube

class RemoveFromPlaylistAction(
    private val playlistId: String,
    private val entries: List<Pair<String, String>>,
) {
    suspend operator fun invoke() {
        Innertube.removeFromPlaylist(playlistId, entries)
    }
}
