package com.music.bitchord.data.scrobbling

import com.music.bitchord.data.Http
import com.music.bitchord.data.TrackLog
import com.music.bitchord.data.model.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * ListenBrainz's submit-listens API: "playing now" while a song plays, a "single" listen when
 * it has been heard long enough. With primary-artist-only the first of the song's artists is
 * sent, else the whole artist line.
 */
object ListenBrainzManager {
    /** [positionMs] is taken for the caller's shape; a playing-now notice carries no position. */
    suspend fun submitPlayingNow(
        token: String,
        song: Song,
        positionMs: Long,
        durationMs: Long?,
        primaryArtistOnly: Boolean,
    ): Result<Unit> = submit(token, "playing_now", song, metadata(song, durationMs, primaryArtistOnly))

    /** Sent only when [startMs]..[endMs] covers half the song or four minutes, as ListenBrainz asks. */
    suspend fun submitFinished(
        token: String,
        song: Song,
        startMs: Long,
        endMs: Long,
        durationMs: Long?,
        primaryArtistOnly: Boolean,
    ): Result<Unit> {
        val needed = minOf(240_000L, durationMs?.div(2) ?: 240_000L)
        if (endMs - startMs < needed) return Result.success(Unit)
        return submit(token, "single", song, metadata(song, durationMs, primaryArtistOnly), startMs / 1000)
    }

    private fun metadata(song: Song, durationMs: Long?, primaryArtistOnly: Boolean) = buildJsonObject {
        put("artist_name", if (primaryArtistOnly) song.artist.split(", ", " & ").first() else song.artist)
        put("track_name", song.title)
        song.albumName?.let { put("release_name", it) }
        putJsonObject("additional_info") {
            durationMs?.let { put("duration_ms", it) }
            put("submission_client", "BitChord")
        }
    }

    private suspend fun submit(
        token: String,
        type: String,
        song: Song,
        metadata: JsonObject,
        listenedAt: Long? = null,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val body = buildJsonObject {
                put("listen_type", type)
                put(
                    "payload",
                    buildJsonArray {
                        add(
                            buildJsonObject {
                                listenedAt?.let { put("listened_at", it) }
                                put("track_metadata", metadata)
                            },
                        )
                    },
                )
            }
            Http.text(
                "https://api.listenbrainz.org/1/submit-listens",
                "POST",
                body.toString(),
                mapOf("Authorization" to "Token $token", "Content-Type" to "application/json"),
            )
            Unit
        }.onFailure { TrackLog.w("BitChord", "ListenBrainz $type failed: ${it.message}", song.videoId) }
    }
}
