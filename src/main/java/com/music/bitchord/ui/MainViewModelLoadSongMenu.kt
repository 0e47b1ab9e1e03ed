package com.music.bitchord.ui

import com.music.bitchord.data.LikeState
import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.LikeStatus

/** Fetches the context menu's data for a song. */
internal class MainViewModelLoadSongMenu(
    private val videoId: String,
    private val model: MainViewModel,
) {
    suspend fun load() {
        // On failure the previous menu value stays as it was.
        val data = YtMusicRepository.songMenu(videoId).getOrNull() ?: return
        model._songMenu.value = data
        // Seed the like state only when no override exists for this video.
        val stated = data.likeStatus
        // A null or INDIFFERENT status never seeds anything.
        if (stated != null && stated != LikeStatus.INDIFFERENT &&
            videoId !in LikeState.overrides.value) {
            LikeState.set(videoId, stated)
        }
    }
}
