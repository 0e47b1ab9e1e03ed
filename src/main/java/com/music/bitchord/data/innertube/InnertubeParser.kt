package com.music.bitchord.data.innertube

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * A null receiver, a non-object receiver or a wrong value type gives null instead of throwing.
 */
internal fun JsonElement?.childObject(key: String): JsonObject? =
    (this as? JsonObject)?.get(key) as? JsonObject

internal fun JsonElement?.childArray(key: String): JsonArray? =
    (this as? JsonObject)?.get(key) as? JsonArray

internal fun JsonElement?.childString(key: String): String? =
    ((this as? JsonObject)?.get(key) as? JsonPrimitive)?.contentOrNull

/** Searches nested objects and arrays depth-first for the first string value stored under [key]. */
internal fun JsonElement.findString(key: String): String? = when (this) {
    is JsonObject -> (get(key) as? JsonPrimitive)?.contentOrNull ?: values.firstNotNullOfOrNull { it.findString(key) }
    is JsonArray -> firstNotNullOfOrNull { it.findString(key) }
    else -> null
}

/**
 * Returns an empty string when "runs" is absent. A run without text adds nothing.
 */
internal fun JsonElement?.runs(): String =
    childArray("runs")?.joinToString("") { run -> run.childString("text").orEmpty() }.orEmpty()

internal fun JsonElement?.firstRunText(): String? = childArray("runs")?.firstOrNull().childString("text")

// Takes the url of the last entry in a thumbnail list.
internal fun JsonArray?.best(): String? = lastOrNull().childString("url")

internal fun JsonArray?.isNotSquare(): Boolean {
    val item = lastOrNull()
    // Numeric JSON values come through as their text, so numbers parse here; a missing or
    // unparsable size counts as square.
    val width = item.childString("width")?.toDoubleOrNull() ?: return false
    val height = item.childString("height")?.toDoubleOrNull() ?: return false
    // Guards the division below; a zero or negative size counts as square.
    if (width <= 0.0 || height <= 0.0) return false

    // For example, 1280x720 gives about 1.78, outside the band, so the list is not square.
    val ratio = width / height
    // Entries with an aspect ratio within 0.85..1.15 count as square.
    return ratio !in 0.85..1.15
}
