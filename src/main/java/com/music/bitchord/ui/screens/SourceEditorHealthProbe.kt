package com.music.bitchord.ui.screens

import com.music.bitchord.data.sources.SourceConfig
import com.music.bitchord.data.sources.SourceHealth
import com.music.bitchord.data.sources.SourceRegistry

/**
 * Probes the health of a candidate config through [SourceRegistry.probeCandidate],
 * mapping any failure to [SourceHealth.Unreachable].
 */
internal suspend fun probeSourceHealth(found: SourceConfig): SourceHealth {
    return try {
        SourceRegistry.probeCandidate(found)
    } catch (t: Throwable) {
        // A failure with no message is reported as "Failed".
        SourceHealth.Unreachable(t.message ?: "Failed")
    }
}
