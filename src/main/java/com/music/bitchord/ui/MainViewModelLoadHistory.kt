/*
 * Loads play history and publishes it only if the listener key is unchanged after the fetch.
 */
package com.music.bitchord.ui

import com.music.bitchord.R
import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.UiState

internal suspend fun MainViewModel.loadHistory(identity: String) {
    val loaded = YtMusicRepository.history().fold(
        onSuccess = {
            if (it.isEmpty()) UiState.Error(text(R.string.history_empty)) else UiState.Success(it)
        },
        onFailure = { UiState.Error(friendly(it)) },
    )
    if (identity != listenerKey()) return
    _history.value = loaded
}
