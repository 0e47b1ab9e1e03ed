/*
 * Stand-in for the app's update feed (bitchord.app/releases/): latest.json names the newest
 * release and its APK, which is served as an APK-named file.
 */
package stubs.server

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object UpdateFeedStandIn : Host {
    const val VERSION = "2.1.0"
    val apkName = "BitChord-$VERSION.apk"
    val apk = "stand-in APK of BitChord $VERSION".encodeToByteArray()

    override fun handle(request: Request): Response? = when (request.path) {
        "/releases/latest.json" -> Response.json(
            buildJsonObject {
                put("version", VERSION)
                put("apk", "https://bitchord.app/releases/$apkName")
            },
        )
        "/releases/$apkName" -> Response.bytes(apk, "application/vnd.android.package-archive", request)
        else -> null
    }
}
