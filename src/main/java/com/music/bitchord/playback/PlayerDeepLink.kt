package com.music.bitchord.playback

import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Intents that ask for the now-playing screen, such as a tap on the playback notification. */
object PlayerDeepLink {
    const val EXTRA_OPEN_PLAYER = "com.music.bitchord.OPEN_PLAYER"

    private val _openPlayer = MutableStateFlow(false)

    /** True while a request to show the player waits; the app shows it and calls [handled]. */
    val openPlayer: StateFlow<Boolean> = _openPlayer.asStateFlow()

    fun consume(intent: Intent?) {
        if (intent?.getBooleanExtra(EXTRA_OPEN_PLAYER, false) == true) _openPlayer.value = true
    }

    fun handled() {
        _openPlayer.value = false
    }
}
