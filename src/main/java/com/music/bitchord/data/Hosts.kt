package com.music.bitchord.data

/**
 * Every outside address of the app is built through [url]. When the JVM property
 * `bitchord.hosts` names a base (a stand-in server on this machine), `https://HOST/PATH`
 * becomes `BASE/HOST/PATH` (`ws`/`wss` addresses take the base's scheme as `ws`); without it
 * the address is used as it is.
 */
object Hosts {
    fun url(address: String): String {
        val base = System.getProperty("bitchord.hosts")?.trimEnd('/') ?: return address
        val rest = address.substringAfter("://", "")
        if (rest.isEmpty()) return address
        val scheme = if (address.startsWith("ws")) base.replaceFirst("http", "ws") else base
        return "$scheme/$rest"
    }
}
