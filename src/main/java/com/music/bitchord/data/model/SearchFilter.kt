package com.music.bitchord.data.model

/** The search filters, each with the innertube `params` that restrict a search to it. */
enum class SearchFilter(val params: String) {
    SONGS("EgWKAQIIAWoMEA4QChADEAQQCRAF"),
    VIDEOS("EgWKAQIQAWoMEA4QChADEAQQCRAF"),
    ALBUMS("EgWKAQIYAWoMEA4QChADEAQQCRAF"),
    ARTISTS("EgWKAQIgAWoMEA4QChADEAQQCRAF"),
    PLAYLISTS("EgeKAQQoAEABagwQDhAKEAMQBBAJEAU="),
}
