package com.music.bitchord.data

import com.music.bitchord.data.model.LikeStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Like statuses known in this process, keyed by video id. A status set here (by the user, or
 * read from a song's menu) wins over the library's liked list until it is set again.
 */
object LikeState {
    private val _overrides = MutableStateFlow<Map<String, LikeStatus>>(emptyMap())
    val overrides: StateFlow<Map<String, LikeStatus>> = _overrides.asStateFlow()

    fun set(videoId: String, status: LikeStatus) {
        _overrides.update { it + (videoId to status) }
    }

    /** Marks the library's liked songs as liked, keeping every status already set here. */
    fun seedLiked(videoIds: Set<String>) {
        _overrides.update { current -> videoIds.associateWith { LikeStatus.LIKE } + current }
    }
}
