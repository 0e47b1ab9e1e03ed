/*
 * Queries a source's health, turning any thrown error into Unreachable carrying its message or
 * "Failed".
 */
package com.music.bitchord.ui.screens

import com.music.bitchord.data.sources.MusicSource
import com.music.bitchord.data.sources.SourceHealth

suspend fun musicSourceHealth(source: MusicSource): SourceHealth =
    try {
        source.health()
    } catch (t: Throwable) {
        SourceHealth.Unreachable(t.message ?: "Failed")
    }
