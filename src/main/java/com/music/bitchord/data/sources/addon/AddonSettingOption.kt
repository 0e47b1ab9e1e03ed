/*
 * Holds one option of an addon setting; stringValue passes the raw JSON value through asQueryValue
 * and is null when the value is absent.
 */
package com.music.bitchord.data.sources.addon

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class AddonSettingOption(
    val value: JsonElement? = null,
) {
    val stringValue: String?
        get() = value?.asQueryValue()
}
