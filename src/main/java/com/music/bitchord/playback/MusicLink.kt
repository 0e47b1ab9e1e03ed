package com.music.bitchord.playback

import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Music links opened with the app (`music.youtube.com/watch?v=…`, `youtube.com/watch?v=…`,
 * `youtu.be/…`): the playback service plays the linked song.
 */
object MusicLink {
    private val _pending = MutableStateFlow<String?>(null)

    /** The video id of a link not played yet. */
    val pending: StateFlow<String?> = _pending.asStateFlow()

    fun consume(intent: Intent?) {
        val uri = intent?.takeIf { it.action == Intent.ACTION_VIEW }?.data ?: return
        val id = if (uri.host == "youtu.be") uri.lastPathSegment else uri.getQueryParameter("v")
        if (!id.isNullOrBlank()) _pending.value = id
    }

    /** The pending link's video id, now taken. */
    fun take(): String? = _pending.value.also { _pending.value = null }
}
