/*
 * Stand-in for ListenBrainz's submit-listens API (api.listenbrainz.org/1/submit-listens): takes
 * listens with a user token and records them as sent.
 */
package stubs.server

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object ListenBrainzStandIn : Host {
    class Listen(val token: String, val type: String, val listen: JsonObject)

    val listens = CopyOnWriteArrayList<Listen>()

    override fun handle(request: Request): Response? {
        if (request.path != "/1/submit-listens" || request.method != "POST") return null
        /**
         * Any non-blank token is accepted and each listen is stored unchecked, while ListenBrainz
         * answers 401 to a token it does not know and rejects malformed listens.
         */
        val token = request.headers["authorization"]?.removePrefix("Token ")?.takeIf { it.isNotBlank() }
            ?: return Response.json(
                buildJsonObject {
                    put("code", 401)
                    put("error", "You need to provide an Authorization header.")
                },
                401,
            )
        val body = request.json()
        val type = body.getValue("listen_type").jsonPrimitive.content
        body.getValue("payload").jsonArray.forEach { listens += Listen(token, type, it.jsonObject) }
        return Response.json(buildJsonObject { put("status", "ok") })
    }
}
