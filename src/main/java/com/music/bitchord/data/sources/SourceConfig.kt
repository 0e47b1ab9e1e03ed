package com.music.bitchord.data.sources

import android.net.Uri
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * The user-facing configuration of one source: what the user has to type to
 * point the app at it.
 *
 * Only the server's coordinates are kept here; no per-user secret is part of
 * this object.
 */
@Serializable
data class SourceConfig(
    val id: String = UUID.randomUUID().toString(),
    val kind: SourceKind,
    /** A name the user gave it. Blank = derive a sensible one ([displayName]). */
    val label: String = "",
    /** Server address. Blank when the kind needs no server. */
    val baseUrl: String = "",
    val enabled: Boolean = true,
) {
    /**
     * The name to show in the source list. The user's own word when they gave
     * one, otherwise the host of [baseUrl], otherwise the kind's label.
     */
    val displayName: String get() = when {
        // A label of only spaces counts as blank and falls through to the host or kind.
        label.isNotBlank() -> label
        // Skips parsing when no address is set. Below, a throwing parse or a missing host also
        // falls back to the kind's label.
        baseUrl.isBlank() -> kind.label
        else -> runCatching { Uri.parse(baseUrl).host }.getOrNull() ?: kind.label
    }

    /**
     * Enough to attempt a connection: a kind that needs a server also needs a
     * non-blank [baseUrl].
     */
    val isComplete: Boolean get() = !kind.needsServer || baseUrl.isNotBlank()
}
