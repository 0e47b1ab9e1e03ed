/*
 * Signs in to Last.fm: initialize stores the API key and secret, which must be set before
 * getMobileSession builds and signs its form, posts it and reads the session name and key out of
 * the JSON reply. Every failure, whether from the network, a refusal or a missing field, comes
 * back as a failed Result rather than a throw.
 */
package com.music.bitchord.data.scrobbling

import com.music.bitchord.data.Http
import java.io.IOException
import java.net.URLEncoder
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Last.fm's API for the login: the signed `auth.getMobileSession` call with the API key and
 * secret given to [initialize]. A refusal fails with the message Last.fm sent.
 */
object LastFM {
    data class Session(val name: String, val key: String)

    data class MobileSession(val session: Session)

    private var apiKey = ""
    private var secret = ""

    fun initialize(apiKey: String, secret: String) {
        this.apiKey = apiKey
        this.secret = secret
    }

    suspend fun getMobileSession(username: String, password: String): Result<MobileSession> =
        withContext(Dispatchers.IO) {
            runCatching {
                // A sorted map, so entries come out in key order for the signature: api_key,
                // method, password, username.
                val params = sortedMapOf(
                    "api_key" to apiKey,
                    "method" to "auth.getMobileSession",
                    "password" to password,
                    "username" to username,
                )
                // api_sig: every parameter as name+value in name order, then the secret, hashed.
                val signature = md5(params.entries.joinToString("") { it.key + it.value } + secret)
                // api_sig and format are added after signing, so neither is part of the signed
                // text; each form value is URL-encoded in UTF-8, while the signature is taken over
                // the raw values.
                val form = (params + mapOf("api_sig" to signature, "format" to "json")).entries
                    .joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
                val body = try {
                    Http.text(
                        "https://ws.audioscrobbler.com/2.0/",
                        "POST",
                        form,
                        mapOf("Content-Type" to "application/x-www-form-urlencoded"),
                    )
                } catch (e: Http.HttpException) {
                    // Last.fm explains a refusal in its JSON body.
                    e.body
                }
                val json = Json.parseToJsonElement(body).jsonObject
                // A message key marks an error reply; its text becomes the IOException that
                // runCatching returns as the failure.
                json["message"]?.let { throw IOException(it.jsonPrimitive.content) }
                val session = json.getValue("session").jsonObject
                MobileSession(
                    Session(
                        session.getValue("name").jsonPrimitive.content,
                        session.getValue("key").jsonPrimitive.content,
                    ),
                )
            }
        }

    /**
     * Lower-case hex of the MD5 digest, two digits per byte of the UTF-8 text.
     */
    private fun md5(text: String) =
        MessageDigest.getInstance("MD5").digest(text.encodeToByteArray()).joinToString("") { "%02x".format(it) }
}
