package com.music.bitchord.download

/** Where a download stands while it is listed in [Downloads.active]. */
sealed interface DownloadState {
    /** [progress] is a fraction, 0 to 1. */
    data class Running(val progress: Float) : DownloadState

    data class Failed(val message: String) : DownloadState
}
