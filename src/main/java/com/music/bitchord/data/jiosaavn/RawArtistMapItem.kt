/*
 * One decoded artist; a missing id or name becomes an empty string.
 */
package com.music.bitchord.data.jiosaavn

import kotlinx.serialization.Serializable

@Serializable
internal data class RawArtistMapItem(
    val id: String = "",
    val name: String = ""
)
