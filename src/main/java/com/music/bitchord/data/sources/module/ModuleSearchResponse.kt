package com.music.bitchord.data.sources.module

import kotlinx.serialization.Serializable

/**
 * Module search response model.
 */
@Serializable
data class ModuleSearchResponse(
    val tracks: List<ModuleSearchResult> = emptyList(),
    val total: Int = 0
)
