package com.music.bitchord.data.model

/** What a screen shows for data that loads: still loading, the data, or a message why not. */
sealed interface UiState<out T> {
    data object Loading : UiState<Nothing>

    data class Success<T>(val data: T) : UiState<T>

    data class Error(val message: String) : UiState<Nothing>
}
