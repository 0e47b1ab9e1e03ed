/*
 * Holds the list of primary artists decoded from a serialized artist map.
 */
package com.music.bitchord.data.jiosaavn

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing primary_artists key decodes to an empty list.
 */
@Serializable
internal data class RawArtistMap(
    @SerialName("primary_artists") val primaryArtists: List<RawArtistMapItem> = emptyList()
)
