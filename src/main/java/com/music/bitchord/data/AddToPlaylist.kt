package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube

/** Add [videoIds] to the playlist and return the per-video result map. */
suspend fun addToPlaylist(playlistId: String, videoIds: List<String>): Map<String, String> =
    Innertube.addToPlaylist(playlistId, videoIds)
