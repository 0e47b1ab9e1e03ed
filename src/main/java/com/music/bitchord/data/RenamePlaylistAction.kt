/*
 * Invoking the object sends the stored playlist id and new title to Innertube.renamePlaylist.
 */
package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube

class RenamePlaylistAction(private val playlistId: String, private val title: String) {
    suspend operator fun invoke() {
        Innertube.renamePlaylist(playlistId, title)
    }
}
