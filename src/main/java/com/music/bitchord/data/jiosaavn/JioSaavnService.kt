package com.music.bitchord.data.jiosaavn

import com.music.bitchord.data.Http
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Stable sort, so explicit songs come first and each group keeps its original order.
 */
internal fun prioritizeExplicit(songs: List<RawSongItem>): List<RawSongItem> {
    // Prioritize explicit versions.
    return songs.sortedByDescending { it.isExplicit }
}

/**
 * JioSaavn's web API: songs by search, and a song's stream address, which its own
 * `generateAuthToken` call signs from the song's `encrypted_media_url`.
 */
internal object JioSaavnService {
    private const val API = "https://www.jiosaavn.com/api.php?_format=json&_marker=0&api_version=4&ctx=web6dot0"
    private val json = Json { ignoreUnknownKeys = true }

    @Serializable
    private data class SearchAnswer(val results: List<RawSongItem> = emptyList())

    @Serializable
    private data class SongsAnswer(val songs: List<RawSongItem> = emptyList())

    @Serializable
    private data class TokenAnswer(@SerialName("auth_url") val authUrl: String? = null)

    private suspend fun call(params: String): String = withContext(Dispatchers.IO) { Http.text("$API&$params") }

    private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")

    suspend fun search(query: String, limit: Int): List<RawSongItem> = prioritizeExplicit(
        json.decodeFromString<SearchAnswer>(call("__call=search.getResults&n=$limit&p=1&q=${enc(query)}"))
            .results.filter { it.type == "song" },
    )

    /** The signed address of song [id] at [kbps]; null when JioSaavn has no such song. */
    suspend fun streamUrl(id: String, kbps: Int): String? {
        val song = json.decodeFromString<SongsAnswer>(call("__call=song.getDetails&pids=${enc(id)}")).songs.firstOrNull() ?: return null
        val token = call("__call=song.generateAuthToken&url=${enc(song.moreInfo.encryptedMediaUrl)}&bitrate=$kbps")
        return json.decodeFromString<TokenAnswer>(token).authUrl
    }
}
