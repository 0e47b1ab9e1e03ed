/*
 * Clears the player view's keep-screen-on flag when the Compose effect holding it is disposed.
 */
package com.music.bitchord.ui.player

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

internal class PlayerKeepScreenOnDisposable(private val playerView: View) : DisposableEffectResult {
    override fun dispose() {
        playerView.keepScreenOn = false
    }
}
