/*
 * Handles fetch requests from the script engine. It reads the URL, method, headers JSON and body
 * from positional arguments, resolves the URL against fetchBase, and performs the request through
 * QuickJsExecutor. The reply is a JSON string with status, ok and body.
 */
package com.music.bitchord.data.sources.module

import com.dokar.quickjs.binding.AsyncFunctionBinding
import com.music.bitchord.data.TrackLog
import org.json.JSONObject

internal class FetchFunctionBinding(
    private val fetchBase: String,
) : AsyncFunctionBinding<String> {
    override suspend fun invoke(args: Array<Any?>): String {
        val rawUrl = args[0]?.toString()
            ?: throw IllegalArgumentException("fetch requires a URL")
        // A null method falls back to GET, null headers fall back to "{}", and a null body is
        // passed on as null.
        val method = args[1]?.toString() ?: "GET"
        val headersJson = args[2]?.toString() ?: "{}"
        val body = args[3]?.toString()

        val url = QuickJsExecutor.resolveUrl(rawUrl, fetchBase)
        TrackLog.d("BitChord", "  → fetch $method ${redactModuleUrl(url)}")
        val (status, text) = QuickJsExecutor.fetchUrlSync(url, method, headersJson, body)
        TrackLog.d("BitChord", "    HTTP $status (${text.length} bytes)")
        return JSONObject().apply {
            put("status", status)
            // For example, status 204 gives ok true, while 304 or 404 gives false.
            put("ok", status in 200..299)
            put("body", text)
        }.toString()
    }
}
