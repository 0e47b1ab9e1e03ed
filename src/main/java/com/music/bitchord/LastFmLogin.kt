/*
 * Logs in to Last.fm with the entered credentials. On success it stores the session key, username
 * and enabled flag, then closes the login dialog. Result failures and thrown exceptions both set
 * lastfmError, with a localized fallback when the message is null.
 */
package com.music.bitchord

import android.content.Context

import androidx.compose.runtime.MutableState

import com.music.bitchord.data.scrobbling.LastFM
import com.music.bitchord.data.settings.AppSettings

internal suspend fun loginToLastFm(
    context: Context,
    usernameInput: MutableState<String>,
    passwordInput: MutableState<String>,
    showLastfmLogin: MutableState<Boolean>,
    lastfmError: MutableState<String>,
    lastfmLoading: MutableState<Boolean>
) {
    try {
        LastFM.initialize(
            AppSettings.lastfmApiKey.value,
            AppSettings.lastfmSecret.value
        )

        LastFM.getMobileSession(
            usernameInput.value.trim(),
            passwordInput.value
        ).onSuccess { auth ->
            AppSettings.setLastfmSessionKey(auth.session.key)
            AppSettings.setLastfmUsername(auth.session.name)
            AppSettings.setLastfmEnabled(true)
            showLastfmLogin.value = false
        }.onFailure { e ->
            lastfmError.value = e.message ?: context.getString(R.string.login_failed)
        }
    } catch (e: Exception) {
        lastfmError.value = e.message ?: context.getString(R.string.login_failed)
    } finally {
        // Cleared in finally so the loading indicator stops after success, failure or an
        // exception.
        lastfmLoading.value = false
    }
}
