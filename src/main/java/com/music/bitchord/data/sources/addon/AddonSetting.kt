/*
 * Models one addon setting decoded from JSON, where missing keys fall back to their defaults;
 * defaultValue is null when no default was given.
 */
package com.music.bitchord.data.sources.addon

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class AddonSetting(
    val key: String = "",
    val default: JsonElement? = null,
    val options: List<AddonSettingOption> = emptyList(),
) {
    val defaultValue: String?
        get() = default?.asQueryValue()
}
