/*
 * Keeps a Discord presence for one user token over a gateway WebSocket. updateSong turns the song
 * and playback position into an activity and sends it as a presence update through connected(). On
 * first use, connected() looks up the gateway, opens the socket and waits for READY; the Hello
 * message starts a heartbeat loop on the shared scope. The socket, the last sequence number and
 * the status string are shared between the update calls and the socket's callbacks. close() only
 * clears the activity on an open socket, while closeRPC cancels the heartbeats and drops the
 * socket.
 */
package com.music.bitchord.data.discord

import android.content.Context
import android.os.Build
import com.music.bitchord.R
import com.music.bitchord.data.Http
import com.music.bitchord.data.model.Song
import java.io.IOException
import java.net.URI
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake

/**
 * Discord presence for one user [token], spoken over Discord's gateway: the first update
 * connects (Identify, then heartbeats), each update replaces the activity, [close] empties it
 * and [closeRPC] ends the connection.
 */
class DiscordRPC(private val context: Context, private val token: String) {
    /**
     * Heartbeat loops are launched here. SupervisorJob keeps one failing loop from cancelling the
     * others, and closeRPC cancels them all at once.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Serializes connected() so that two concurrent updates cannot each open a socket.
     */
    private val connecting = Mutex()
    private var socket: WebSocketClient? = null
    /**
     * Sent inside every presence update; updateSong overwrites it before sending, and close()
     * reuses the last value.
     */
    private var status = "online"

    @Volatile
    private var sequence: Int? = null

    suspend fun updateSong(
        song: Song,
        positionMs: Long,
        durationMs: Long,
        speed: Float,
        useDetails: Boolean,
        status: String,
        button1Text: String,
        button1Visible: Boolean,
        button2Text: String,
        button2Visible: Boolean,
        activityType: Int,
        activityName: String,
    ): Result<Unit> = runCatching {
        // Discord counts the bar from these times, so they are in the song's time at this speed.
        val start = System.currentTimeMillis() - (positionMs / speed).toLong()
        // Each button is a (label, URL) pair kept only when visible, so the list holds zero, one
        // or two entries in a fixed order.
        val buttons = listOfNotNull(
            (button1Text to "https://music.youtube.com/watch?v=${song.videoId}").takeIf { button1Visible },
            (button2Text to "https://bitchord.app").takeIf { button2Visible },
        )
        val activity = buildJsonObject {
            put("name", activityName)
            put("type", activityType)
            // With useDetails off, the activity carries only its name and type, and no title or
            // artist.
            if (useDetails) {
                put("details", song.title)
                put("state", song.artist)
            }
            // Skipped when the duration is unknown or zero. Otherwise end is start plus duration
            // divided by speed. Example: position 60 000 ms at speed 1.5 gives start = now − 40
            // 000, and a 180 000 ms song puts end 120 000 ms after start.
            if (durationMs > 0) {
                putJsonObject("timestamps") {
                    put("start", start)
                    put("end", start + (durationMs / speed).toLong())
                }
            }
            // Labels and URLs go out as two parallel arrays built from the same list, so index i
            // of buttons matches index i of button_urls.
            if (buttons.isNotEmpty()) {
                putJsonArray("buttons") { buttons.forEach { add(it.first) } }
                putJsonObject("metadata") {
                    putJsonArray("button_urls") { buttons.forEach { add(it.second) } }
                }
            }
        }
        // Stored before sending because presence() reads the field rather than taking a parameter.
        this.status = status
        // runCatching wraps everything, so a failed gateway lookup, socket error or READY timeout
        // becomes a failed Result instead of a throw.
        connected().send(presence(listOf(activity)))
    }

    /** Empties the presence while keeping the connection. */
    suspend fun close() {
        // With no socket, or a closed one, nothing is sent and no new connection is made.
        socket?.takeIf { it.isOpen }?.send(presence(emptyList()))
    }

    /**
     * Heartbeats stop first, then the socket is closed and forgotten, so a later connected() would
     * build a new client.
     */
    fun closeRPC() {
        scope.cancel()
        socket?.close()
        socket = null
    }

    /**
     * Op 3 is the gateway's presence update; an empty activities list clears what is shown.
     */
    private fun presence(activities: List<JsonObject>) = buildJsonObject {
        put("op", 3)
        putJsonObject("d") {
            put("since", 0)
            put("activities", buildJsonArray { activities.forEach { add(it) } })
            put("status", status)
            put("afk", false)
        }
    }.toString()

    /** The open connection, made first when there is none: ready once Discord answers Identify. */
    private suspend fun connected(): WebSocketClient = connecting.withLock {
        // An open socket is reused, and returning from inside withLock still releases the lock.
        socket?.takeIf { it.isOpen }?.let { return it }
        // The gateway's address is asked for, as Discord advises, and used as given.
        val gateway = withContext(Dispatchers.IO) {
            // The blocking HTTP call runs on IO. A reply without a url key throws out of
            // connected() and fails the update.
            Json.parseToJsonElement(Http.text("https://discord.com/api/v10/gateway")).jsonObject
                .getValue("url").jsonPrimitive.content
        }
        // READY completes this; close or error fails it. The await below therefore ends in one of
        // those ways, or in the timeout.
        val ready = CompletableDeferred<Unit>()
        val client = object : WebSocketClient(URI("$gateway/?v=10&encoding=json")) {
            override fun onOpen(handshake: ServerHandshake) = Unit

            override fun onMessage(message: String) {
                val json = Json.parseToJsonElement(message).jsonObject
                // Any message may carry a sequence number in s; the latest one is kept for
                // heartbeats.
                json["s"]?.jsonPrimitive?.intOrNull?.let { sequence = it }
                when (json["op"]?.jsonPrimitive?.int) {
                    // Op 10 (Hello) supplies the heartbeat interval. Heartbeats start before
                    // Identify is sent.
                    10 -> {
                        heartbeat(json.getValue("d").jsonObject.getValue("heartbeat_interval").jsonPrimitive.long)
                        send(identify())
                    }
                    // Op 1 from the server asks for an immediate heartbeat outside the regular
                    // loop.
                    1 -> send(beat())
                    // Of all dispatches (op 0), only READY is acted on.
                    0 -> if (json["t"]?.jsonPrimitive?.content == "READY") ready.complete(Unit)
                }
            }

            override fun onClose(code: Int, reason: String, remote: Boolean) {
                // If READY has already completed the deferred, this has no effect, so a later
                // close does not undo a finished connect.
                ready.completeExceptionally(IOException("Discord gateway closed ($code): $reason"))
            }

            override fun onError(ex: Exception) {
                ready.completeExceptionally(ex)
            }
        }
        socket = client
        client.connect()
        // Waits up to 15 s; a timeout or a failed ready throws out of connected().
        withTimeout(15_000) { ready.await() }
        client
    }

    /**
     * The loop stops once the scope is cancelled or the socket closes. The first beat goes out one
     * full interval after Hello.
     */
    private fun WebSocketClient.heartbeat(intervalMs: Long) = scope.launch {
        while (isActive && isOpen) {
            delay(intervalMs)
            send(beat())
        }
    }

    /**
     * Op 1 carries the last sequence number, or JSON null if none has been seen.
     */
    private fun beat() = buildJsonObject {
        put("op", 1)
        put("d", sequence)
    }.toString()

    /**
     * Op 2 Identify sends the token, and os, browser and device from the app name and the phone
     * model. intents 0 subscribes to no gateway events.
     */
    private fun identify() = buildJsonObject {
        put("op", 2)
        putJsonObject("d") {
            put("token", token)
            putJsonObject("properties") {
                put("os", "Android")
                put("browser", context.getString(R.string.app_name))
                put("device", Build.MODEL)
            }
            put("compress", false)
            put("intents", 0)
        }
    }.toString()
}
