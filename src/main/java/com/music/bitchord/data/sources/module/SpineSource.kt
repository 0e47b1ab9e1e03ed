package com.music.bitchord.data.sources.module

import kotlinx.serialization.Serializable

/**
 * Defines the config of the source
 */
@Serializable
data class SpineSource(
    val name: String = "",
    val lang: String = "all",
    val id: String = "",
    val baseUrl: String = ".",
)
