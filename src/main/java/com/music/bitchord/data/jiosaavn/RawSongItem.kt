/*
 * Models a song record decoded with kotlinx.serialization, where every field has a default so
 * absent keys decode to empty values, and turns it into the app's Song through toSong.
 */
package com.music.bitchord.data.jiosaavn

import com.music.bitchord.data.model.Song
import com.music.bitchord.data.sources.TrackMatcher
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A song as JioSaavn's search and song endpoints give it. */
@Serializable
internal data class RawSongItem(
    val id: String = "",
    val title: String = "",
    val type: String = "",
    val image: String? = null,
    @SerialName("explicit_content") val explicitContent: String = "0",
    @SerialName("more_info") val moreInfo: MoreInfo = MoreInfo(),
) {
    /**
     * Only the string "1" counts as explicit; "0" or any other value reads false.
     */
    val isExplicit: Boolean get() = explicitContent == "1"

    @Serializable
    data class MoreInfo(
        val duration: String = "",
        val album: String? = null,
        val artistMap: RawArtistMap = RawArtistMap(),
        @SerialName("encrypted_media_url") val encryptedMediaUrl: String = "",
        @SerialName("320kbps") val has320: String = "false",
    )

    /**
     * The artist line joins the primary artists' names with ", "; a duration that is not a whole
     * number leaves durationText null.
     */
    fun toSong(videoId: String) = Song(
        videoId = videoId,
        title = title,
        artist = moreInfo.artistMap.primaryArtists.joinToString(", ") { it.name },
        thumbnailUrl = image,
        durationText = moreInfo.duration.toIntOrNull()?.let(TrackMatcher::textOf),
        albumName = moreInfo.album,
        isExplicit = isExplicit,
    )
}
