package com.music.bitchord.ui.screens

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.sources.SourceConfig
import com.music.bitchord.data.sources.SourceRegistry

/**
 * Identifies the source at the trimmed base URL; the existing config is passed only when editing.
 * Any thrown error becomes a failed [Result].
 */
internal suspend fun identifySource(
    baseUrl: MutableState<String>,
    config: SourceConfig,
    isNew: Boolean,
): Result<SourceConfig> =
    try {
        // A new source passes null instead of the existing config. Whitespace around the typed URL
        // is dropped.
        SourceRegistry.identify(
            baseUrl.value.trim(),
            config.takeUnless { isNew },
        )
    } catch (t: Throwable) {
        // Thrown errors are folded into the Result, so callers handle a single failure path.
        Result.failure(t)
    }
