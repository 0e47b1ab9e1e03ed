/*
 * Stand-in for Discord's gateway: discord.com/api/v10/gateway hands out the address of a local
 * WebSocket (Java-WebSocket's server) that says Hello, answers Identify with READY and
 * heartbeats with their ack, and records each token's presence until its connection closes.
 */
package stubs.server

import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

object DiscordStandIn : Host {
    /** The last presence ("d" of op 3) each connected token sent. */
    val presences = ConcurrentHashMap<String, JsonObject>()

    private val gateway: String by lazy {
        val started = CountDownLatch(1)
        val server = object : WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {
            override fun onStart() = started.countDown()

            override fun onOpen(conn: WebSocket, handshake: ClientHandshake) =
                conn.send("""{"op":10,"d":{"heartbeat_interval":41250}}""")

            override fun onMessage(conn: WebSocket, message: String) {
                val json = Json.parseToJsonElement(message).jsonObject
                val d = json["d"]
                when (json.getValue("op").jsonPrimitive.int) {
                    1 -> conn.send("""{"op":11}""")
                    2 -> {
                        val token = d!!.jsonObject["token"]?.jsonPrimitive?.content.orEmpty()
                        // Any non-blank token is accepted here, whereas Discord's gateway closes
                        // with 4004 for any token it cannot authenticate.
                        if (token.isBlank()) return conn.close(4004, "Authentication failed.")
                        conn.setAttachment(token)
                        conn.send(
                            buildJsonObject {
                                put("op", 0)
                                put("s", 1)
                                put("t", "READY")
                                // READY carries only session_id here, while Discord's READY also
                                // carries the user and more.
                                putJsonObject("d") { put("session_id", token.hashCode().toString(16)) }
                            }.toString(),
                        )
                    }
                    3 -> conn.getAttachment<String>()?.let { presences[it] = d!!.jsonObject }
                        ?: conn.close(4003, "Not authenticated.")
                }
            }

            override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {
                conn.getAttachment<String>()?.let { presences.remove(it) }
            }

            override fun onError(conn: WebSocket?, ex: Exception) = Unit
        }
        server.setDaemon(true)
        server.start()
        started.await()
        "ws://127.0.0.1:${server.port}"
    }

    override fun handle(request: Request): Response? {
        if (request.path != "/api/v10/gateway") return null
        return Response.json(buildJsonObject { put("url", gateway) })
    }
}
