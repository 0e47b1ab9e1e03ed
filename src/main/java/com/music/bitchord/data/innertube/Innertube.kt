/*
 * Sends JSON requests to YouTube Music's web API and returns the parsed answers. Every call goes
 * through post, which adds the client context to the body and headers for the chosen Client, then
 * parses the reply as a JSON object. When cookie is set, the headers also carry the cookie and, if
 * it holds SAPISID, a SAPISIDHASH authorization. Library, playlist, rating and subscription calls
 * are thin bodies over post. playbackTracking reads report addresses from a player answer, and the
 * ping functions call them with a nonce from newCpn.
 */
package com.music.bitchord.data.innertube

import com.music.bitchord.data.Http
import com.music.bitchord.data.model.LikeStatus
import com.music.bitchord.data.model.PlaylistPrivacy
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * YouTube Music's web API ("innertube"): JSON POSTs to `https://music.youtube.com/youtubei/v1/...`
 * carrying the client context. With [cookie] set, requests run as the signed-in session.
 */
object Innertube {
    /**
     * Serves as the request base and the Origin header, and is part of the hashed string in
     * authorization, so all three stay in agreement.
     */
    private const val ORIGIN = "https://music.youtube.com"

    /** The signed-in session's cookie header; null means a guest. */
    @Volatile
    var cookie: String? = null

    /** The clients whose player answers are asked for; they differ in the formats they offer. */
    enum class Client(val clientName: String, val version: String, val nameId: String, val userAgent: String) {
        /**
         * clientName goes into the body context, version into the body and a header, and nameId
         * and userAgent into headers only.
         */
        WEB_REMIX(
            "WEB_REMIX", "1.20250310.01.00", "67",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36",
        ),
        IOS("IOS", "20.10.4", "5", "com.google.ios.youtube/20.10.4 (iPhone16,2; U; CPU iOS 18_3_2 like Mac OS X;)"),
    }

    /** Where a play is reported so that it lands in the watch history. */
    data class PlaybackTracking(
        val playbackUrl: String,
        val watchtimeUrl: String?,
        val atrUrl: String?,
        val atrAfterSeconds: Long,
    )

    /**
     * Added to every body as "context"; hl and gl fix English and the US region.
     */
    private fun context(client: Client) = buildJsonObject {
        putJsonObject("client") {
            put("clientName", client.clientName)
            put("clientVersion", client.version)
            put("hl", "en")
            put("gl", "US")
            // Only the IOS client sends device model and OS fields.
            if (client == Client.IOS) {
                put("deviceModel", "iPhone16,2")
                put("osName", "iOS")
                put("osVersion", "18.3.2.22D82")
            }
        }
    }

    /**
     * Rebuilt for each request, so a changed cookie takes effect at once.
     */
    private fun headers(client: Client): Map<String, String> = buildMap {
        put("Content-Type", "application/json")
        put("User-Agent", client.userAgent)
        put("Origin", ORIGIN)
        put("X-YouTube-Client-Name", client.nameId)
        put("X-YouTube-Client-Version", client.version)
        // A guest sends neither Cookie nor Authorization.
        cookie?.let { session ->
            put("Cookie", session)
            // Without a SAPISID entry, the cookie is sent without Authorization.
            authorization(session)?.let { put("Authorization", it) }
        }
    }

    /** The web client's proof of the session: SAPISIDHASH over time, the SAPISID cookie and the origin. */
    private fun authorization(session: String): String? {
        // Splits the header on ";" and trims each entry; the first entry starting with "SAPISID="
        // supplies the value. Example: "a=1; SAPISID=xyz" gives "xyz".
        val sapisid = session.split(";").map { it.trim() }
            .firstOrNull { it.startsWith("SAPISID=") }?.substringAfter("=") ?: return null
        val time = System.currentTimeMillis() / 1000
        // SHA-1 over "time sapisid origin" joined by single spaces, written as lowercase hex with
        // two digits per byte.
        val hash = MessageDigest.getInstance("SHA-1").digest("$time $sapisid $ORIGIN".toByteArray())
            .joinToString("") { "%02x".format(it) }
        // The same seconds value is both hashed and sent. Example: time 1000 and hash h give
        // "SAPISIDHASH 1000_h".
        return "SAPISIDHASH ${time}_$hash"
    }

    /**
     * body defaults to an empty object, so continuation calls send only the context.
     */
    private suspend fun post(
        endpoint: String,
        body: JsonObject = JsonObject(emptyMap()),
        query: String = "",
        client: Client = Client.WEB_REMIX,
    ): JsonObject = withContext(Dispatchers.IO) {
        // The context is added last, so a body key named context would be replaced by it.
        val payload = JsonObject(body + ("context" to context(client)))
        // query is appended after prettyPrint=false, so it must begin with "&".
        val text = Http.text("$ORIGIN/youtubei/v1/$endpoint?prettyPrint=false$query", "POST", payload.toString(), headers(client))
        // A reply that is not a JSON object throws here.
        Json.parseToJsonElement(text).jsonObject
    }

    /**
     * The token is sent under both parameter names. Example: token T gives
     * "&ctoken=T&continuation=T&type=next".
     */
    private fun continuation(token: String) = "&ctoken=$token&continuation=$token&type=next"

    /**
     * params is left out of the body when null.
     */
    suspend fun browse(browseId: String, params: String? = null) = post(
        "browse",
        buildJsonObject {
            put("browseId", browseId)
            params?.let { put("params", it) }
        },
    )

    /**
     * The token travels only in the query; the body holds just the context.
     */
    suspend fun browseContinuation(token: String) = post("browse", query = continuation(token))

    suspend fun search(query: String, params: String?) = post(
        "search",
        buildJsonObject {
            put("query", query)
            params?.let { put("params", it) }
        },
    )

    suspend fun searchContinuation(token: String) = post("search", query = continuation(token))

    suspend fun searchSuggestions(input: String) =
        post("music/get_search_suggestions", buildJsonObject { put("input", input) })

    /** The watch queue for [videoId] as a radio: the song first, then what follows it. */
    suspend fun next(videoId: String) = post(
        "next",
        buildJsonObject {
            // The playlist id is the video id behind a fixed prefix, and only audio is asked for.
            put("videoId", videoId)
            put("playlistId", "RDAMVM$videoId")
            put("isAudioOnly", true)
            put("enablePersistentPlaylistPanel", true)
        },
    )

    /**
     * signatureTimestamp is nested under playbackContext.contentPlaybackContext and omitted when
     * unknown.
     */
    suspend fun player(videoId: String, client: Client, signatureTimestamp: Int?) = post(
        "player",
        buildJsonObject {
            put("videoId", videoId)
            put("contentCheckOk", true)
            put("racyCheckOk", true)
            signatureTimestamp?.let { sts ->
                putJsonObject("playbackContext") { putJsonObject("contentPlaybackContext") { put("signatureTimestamp", sts) } }
            }
        },
        client = client,
    )

    suspend fun accountMenu() = post("account/account_menu")

    suspend fun accountsList() = post("account/accounts_list")

    /** The older account switcher; it answers JSON behind an anti-hijacking prefix. */
    suspend fun accountSwitcher(): JsonObject = withContext(Dispatchers.IO) {
        // Uses the web client's headers, so it carries the session when one is set.
        val text = Http.text("$ORIGIN/getAccountSwitcherEndpoint", headers = headers(Client.WEB_REMIX))
        // The prefix is stripped before parsing; a reply without it parses unchanged.
        Json.parseToJsonElement(text.removePrefix(")]}'")).jsonObject
    }

    /**
     * All actions go in a single request, in list order.
     */
    private suspend fun editPlaylist(playlistId: String, actions: List<JsonObject>) = post(
        "browse/edit_playlist",
        buildJsonObject {
            put("playlistId", playlistId)
            put("actions", JsonArray(actions))
        },
    )

    /** Adds [videoIds]; the answer maps each added video id to its new entry (set video) id. */
    suspend fun addToPlaylist(playlistId: String, videoIds: List<String>): Map<String, String> {
        val actions = videoIds.map { id ->
            buildJsonObject {
                put("action", "ACTION_ADD_VIDEO")
                put("addedVideoId", id)
            }
        }
        // Results lacking the added-video data, the video id or the set video id are dropped. If
        // one video id appears twice, toMap keeps the last set video id.
        return editPlaylist(playlistId, actions).childArray("playlistEditResults").orEmpty()
            .mapNotNull { it.childObject("playlistEditVideoAddedResultData") }
            .mapNotNull { data -> data.childString("videoId")?.let { id -> data.childString("setVideoId")?.let { id to it } } }
            .toMap()
    }

    /** Removes entries given as (set video id, video id) pairs. */
    suspend fun removeFromPlaylist(playlistId: String, entries: List<Pair<String, String>>) {
        // Each removal sends both ids of its entry.
        val actions = entries.map { (setVideoId, videoId) ->
            buildJsonObject {
                put("action", "ACTION_REMOVE_VIDEO")
                put("setVideoId", setVideoId)
                put("removedVideoId", videoId)
            }
        }
        editPlaylist(playlistId, actions)
    }

    suspend fun renamePlaylist(playlistId: String, title: String) {
        val action = buildJsonObject {
            put("action", "ACTION_SET_PLAYLIST_NAME")
            put("playlistName", title)
        }
        editPlaylist(playlistId, listOf(action))
    }

    /** Creates a playlist holding [videoIds] and returns its id. */
    suspend fun createPlaylist(title: String, privacy: PlaylistPrivacy, videoIds: List<String>): String = post(
        "playlist/create",
        buildJsonObject {
            put("title", title)
            put("description", "")
            put("privacyStatus", privacy.name)
            // An answer without playlistId throws IllegalStateException through error().
            putJsonArray("videoIds") { videoIds.forEach { add(it) } }
        },
    ).childString("playlistId") ?: error("no playlist id in the answer")

    suspend fun deletePlaylist(playlistId: String) {
        post("playlist/delete", buildJsonObject { put("playlistId", playlistId) })
    }

    /** Saves a playlist or album to the library (a like of the playlist) or takes it out. */
    suspend fun ratePlaylist(playlistId: String, saved: Boolean) {
        // Uses the same like endpoints as rate, with a playlistId target instead of a videoId.
        post(if (saved) "like/like" else "like/removelike", buildJsonObject { putJsonObject("target") { put("playlistId", playlistId) } })
    }

    suspend fun rate(videoId: String, status: LikeStatus) {
        // All three statuses map to an endpoint, so the when is exhaustive.
        val endpoint = when (status) {
            LikeStatus.LIKE -> "like/like"
            LikeStatus.DISLIKE -> "like/dislike"
            LikeStatus.INDIFFERENT -> "like/removelike"
        }
        post(endpoint, buildJsonObject { putJsonObject("target") { put("videoId", videoId) } })
    }

    suspend fun setSubscribed(channelId: String, subscribed: Boolean) {
        post(
            if (subscribed) "subscription/subscribe" else "subscription/unsubscribe",
            buildJsonObject { putJsonArray("channelIds") { add(channelId) } },
        )
    }

    /** Sends a menu's feedback token (e.g. add to or remove from the library). */
    suspend fun sendFeedback(token: String) {
        post("feedback", buildJsonObject { putJsonArray("feedbackTokens") { add(token) } })
    }

    /** The tracking addresses of a signed-in play of [videoId]; null for a guest or when the player gives none. */
    suspend fun playbackTracking(videoId: String, sts: Int): PlaybackTracking? {
        // A guest gets null before any request is made.
        if (cookie == null) return null
        // Asks the web client with the given signature timestamp; an answer without
        // playbackTracking gives null.
        val tracking = player(videoId, Client.WEB_REMIX, sts).childObject("playbackTracking") ?: return null
        val atr = tracking.childObject("atrUrl")
        // Without a playback base URL the whole result is null, while watchtime and atr are
        // optional. A missing or unparsable elapsed time becomes 0.
        return PlaybackTracking(
            playbackUrl = tracking.childObject("videostatsPlaybackUrl").childString("baseUrl") ?: return null,
            watchtimeUrl = tracking.childObject("videostatsWatchtimeUrl").childString("baseUrl"),
            atrUrl = atr.childString("baseUrl"),
            atrAfterSeconds = atr.childString("elapsedMediaTimeSeconds")?.toLongOrNull() ?: 0L,
        )
    }

    /**
     * 64 characters, each picked at random for each of the 16 positions.
     */
    private const val CPN_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"

    /** A client playback nonce: 16 characters naming one play attempt. */
    fun newCpn(): String = String(CharArray(16) { CPN_ALPHABET.random() })

    /**
     * Names the web client and its version. Example: "&ver=2&c=WEB_REMIX&cver=" followed by the
     * WEB_REMIX version.
     */
    private val clientParams get() = "&ver=2&c=${Client.WEB_REMIX.clientName}&cver=${Client.WEB_REMIX.version}"

    /**
     * The parameters start with "&", so url must already carry a query string.
     */
    suspend fun pingPlayback(url: String, cpn: String): Int = ping("$url$clientParams&cpn=$cpn")

    /**
     * cmt and et both hold the position and st is 0. Example: position 42, not final, appends
     * "&cmt=42&st=0&et=42&state=playing". A final ping sends paused and adds "&final=1".
     */
    suspend fun pingWatchtime(url: String, cpn: String, positionSeconds: Long, final: Boolean): Int = ping(
        "$url$clientParams&cpn=$cpn&cmt=$positionSeconds&st=0&et=$positionSeconds" +
            "&state=${if (final) "paused" else "playing"}" + if (final) "&final=1" else "",
    )

    /**
     * POSTed with an empty body and without the client parameters.
     */
    suspend fun pingAtr(url: String, cpn: String): Int = ping("$url&cpn=$cpn", "POST")

    /** Tracking addresses come from the player answer and are called as given, with the session. */
    private suspend fun ping(url: String, method: String = "GET"): Int = withContext(Dispatchers.IO) {
        // Only the status code is returned; the response body is never read.
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            headers(Client.WEB_REMIX).forEach { (name, value) -> connection.setRequestProperty(name, value) }
            // Opening and closing the output stream sends an empty body.
            if (method == "POST") {
                connection.doOutput = true
                connection.outputStream.close()
            }
            // Reading the code performs the request. Error statuses come back as numbers, while
            // network failures throw.
            connection.responseCode
        } finally {
            // Runs even when the request throws, so the connection is always released.
            connection.disconnect()
        }
    }
}
