package com.music.bitchord.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The app's plain HTTP calls. Every address goes through [Hosts.url]; a status outside 2xx
 * throws [HttpException] carrying the server's body, since some APIs explain refusals there.
 */
object Http {
    class HttpException(val code: Int, val body: String) : IOException("HTTP $code: ${body.take(200)}")

    /** Opens [address] and returns the connection once a 2xx status has arrived. */
    fun open(
        address: String,
        method: String = "GET",
        body: ByteArray? = null,
        headers: Map<String, String> = emptyMap(),
    ): HttpURLConnection {
        val connection = URL(Hosts.url(address)).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body) }
        }
        val code = connection.responseCode
        if (code !in 200..299) {
            val error = connection.errorStream?.use { it.readBytes().decodeToString() }.orEmpty()
            connection.disconnect()
            throw HttpException(code, error)
        }
        return connection
    }

    /** The whole body of a call to [address] as text. */
    fun text(
        address: String,
        method: String = "GET",
        body: String? = null,
        headers: Map<String, String> = emptyMap(),
    ): String {
        val connection = open(address, method, body?.encodeToByteArray(), headers)
        return try {
            connection.inputStream.use { it.readBytes().decodeToString() }
        } finally {
            connection.disconnect()
        }
    }
}
