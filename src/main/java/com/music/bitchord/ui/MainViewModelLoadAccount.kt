/*
 * Publishes the fetched account for the current listener and, when a channel is selected, copies
 * its name and email into the active stored session and its active profile, then republishes the
 * sessions.
 */
package com.music.bitchord.ui

import com.music.bitchord.data.YtMusicRepository

internal suspend fun MainViewModel.loadAccount(identity: String) {
    val account = YtMusicRepository.account().getOrNull()
    // The result is dropped if the listener changed while the fetch was suspended.
    if (identity != listenerKey()) return
    _account.value = account
    val activeAccount = account ?: return
    // With no selected channel the session is left untouched, though _account was already set.
    if (_selectedChannelKey.value == null) return
    _selectedChannelName.value = activeAccount.name
    val accountId = _activeAccountId.value
    val profileId = _activeProfileId.value
    // This is null when no account is active or no stored session matches it, and then nothing is
    // upserted.
    val currentSession = accountId?.let { activeId ->
        authStore.sessions.firstOrNull { it.accountId == activeId }
    }
    val refreshed = currentSession?.copy(
        name = activeAccount.name,
        email = activeAccount.email,
        profiles = currentSession.profiles.map { profile ->
            if (profile.profileId == profileId) {
                profile.copy(
                    name = activeAccount.name,
                    email = activeAccount.email,
                    thumbnailUrl = activeAccount.thumbnailUrl,
                )
            } else {
                profile
            }
        },
    )
    if (refreshed != null) {
        authStore.upsertSession(refreshed, makeActive = false)
        _googleAccounts.value = authStore.sessions
    }
}
