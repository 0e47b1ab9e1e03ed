package com.music.bitchord.data

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * App updates: the update feed names the newest release and its APK; the APK is saved in the
 * app's files (updates/) and offered to the system's package installer.
 */
object AppUpdateChecker {
    private const val FEED = "https://bitchord.app/releases/latest.json"

    suspend fun downloadApk(context: Context) {
        val apk = withContext(Dispatchers.IO) {
            val release = Json.parseToJsonElement(Http.text(FEED)).jsonObject
            val address = release.getValue("apk").jsonPrimitive.content
            val file = File(File(context.filesDir, "updates").apply { mkdirs() }, address.substringAfterLast('/'))
            val connection = Http.open(address)
            try {
                connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
            } finally {
                connection.disconnect()
            }
            DebugLog.i("BitChord", "downloaded ${release["version"]?.jsonPrimitive?.content} to $file")
            file
        }
        // The installer reads the file through the app's FileProvider (see res/xml/update_paths.xml).
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", apk)
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }
}
