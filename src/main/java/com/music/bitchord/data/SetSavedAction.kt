/*
 * Invoking the object passes the playlist id and saved flag to Innertube.ratePlaylist.
 */
package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube

class SetSavedAction(private val playlistId: String, private val saved: Boolean) {
    suspend operator fun invoke() {
        Innertube.ratePlaylist(playlistId, saved)
    }
}
