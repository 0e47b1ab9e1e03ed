/*
 * Stand-in for Last.fm's API (ws.audioscrobbler.com/2.0/): auth.getMobileSession for one fixed
 * test account, checking the API key and the api_sig as Last.fm does and refusing with its
 * error JSON ({"error": code, "message": ...}).
 */
package stubs.server

import java.security.MessageDigest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

object LastFmStandIn : Host {
    const val API_KEY = "standin-api-key"
    const val SECRET = "standin-secret"
    const val USERNAME = "chordtester"
    const val PASSWORD = "pass word 1"

    override fun handle(request: Request): Response? {
        if (request.path != "/2.0/") return null
        val p = request.query + request.form()
        if (p["api_key"] != API_KEY) return error(10, "Invalid API key - You must be granted a valid key by last.fm")
        val signed = p.filterKeys { it != "format" && it != "api_sig" }.toSortedMap().entries
            .joinToString("") { it.key + it.value } + SECRET
        if (p["api_sig"] != md5(signed)) return error(13, "Invalid method signature supplied")
        // Every method other than auth.getMobileSession fails with error 3 here, unlike Last.fm's
        // API, which serves many methods, and only the one fixed test account can sign in.
        if (p["method"] != "auth.getMobileSession") return error(3, "Invalid Method - No method with that name in this package")
        if (p["username"] != USERNAME || p["password"] != PASSWORD) {
            return error(4, "Authentication Failed - You do not have permissions to access the service")
        }
        return Response.json(
            buildJsonObject {
                putJsonObject("session") {
                    put("subscriber", 0)
                    put("name", USERNAME)
                    put("key", md5(USERNAME + SECRET))
                }
            },
        )
    }

    private fun error(code: Int, message: String) = Response.json(
        buildJsonObject {
            put("error", code)
            put("message", message)
        },
        403,
    )

    private fun md5(text: String) =
        MessageDigest.getInstance("MD5").digest(text.encodeToByteArray()).joinToString("") { "%02x".format(it) }
}
