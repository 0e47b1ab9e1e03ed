package com.music.bitchord.data.model

private val SIZE_SUFFIX = Regex("=w\\d+-h\\d+[^/]*$|=s\\d+[^/]*$")

/**
 * [url] asking for a [px]-square image: Google image URLs carry their size in a `=w..-h..`
 * or `=s..` suffix, which is replaced; other URLs are returned as they are.
 */
fun artworkAt(url: String, px: Int): String =
    if (SIZE_SUFFIX.containsMatchIn(url)) url.replace(SIZE_SUFFIX, "=w$px-h$px-l90-rj") else url
