package com.music.bitchord.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.music.bitchord.R
import com.music.bitchord.data.scrobbling.LastFM
import com.music.bitchord.data.settings.AppSettings

// Logs in to Last.fm with the entered credentials, stores the session and
// enables the integration. Errors go to lastfmError; loading always ends.
internal suspend fun lastfmLogin(
    context: Context,
    usernameInput: MutableState<String>,
    passwordInput: MutableState<String>,
    showLastfmLoginDialog: MutableState<Boolean>,
    lastfmError: MutableState<String>,
    lastfmLoading: MutableState<Boolean>,
) {
    try {
        try {
            // Configure the client with the stored API key and secret.
            LastFM.initialize(AppSettings.lastfmApiKey.value, AppSettings.lastfmSecret.value)
            // Only the username is trimmed. The password is passed exactly as typed, so spaces
            // stay part of it.
            val username = usernameInput.value.trim()
            val password = passwordInput.value
            val result = LastFM.getMobileSession(username, password)
            result.onSuccess { authResult ->
                val session = authResult.session
                // The session key and name are stored before the integration is enabled.
                AppSettings.lastfmSessionKey = session.key
                AppSettings.lastfmUsername = session.name
                AppSettings.lastfmEnabled = true
                // The dialog closes only on success. On failure it stays open to show the error.
                showLastfmLoginDialog.value = false
            }
            result.onFailure { error ->
                lastfmError.value = error.message ?: context.getString(R.string.login_failed)
            }
        } catch (error: Exception) {
            // This catches exceptions thrown by initialize or getMobileSession, not failures
            // returned as a result.
            lastfmError.value = error.message ?: context.getString(R.string.login_failed)
        }
    } finally {
        // Runs on every path, so the loading state always clears.
        lastfmLoading.value = false
    }
}
