package com.music.bitchord.data.sources.addon

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/** An addon's `manifest.json`: its name and the settings its requests carry as query values. */
@Serializable
data class AddonManifest(
    val name: String,
    val settings: List<AddonSetting> = emptyList(),
)

/** A setting value as it goes into a query: a string without quotes, anything else as JSON. */
internal fun JsonElement.asQueryValue(): String = (this as? JsonPrimitive)?.content ?: toString()
