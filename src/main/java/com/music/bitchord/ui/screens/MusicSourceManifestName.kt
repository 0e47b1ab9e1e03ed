/*
 * Gives an addon's manifest name; null for non-addon sources or any thrown error.
 */
package com.music.bitchord.ui.screens

import com.music.bitchord.data.sources.AddonSource
import com.music.bitchord.data.sources.MusicSource

suspend fun manifestNameOf(source: MusicSource): String? = runCatching {
    (source as AddonSource).manifestName()
}.getOrNull()
