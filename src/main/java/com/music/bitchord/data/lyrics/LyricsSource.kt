package com.music.bitchord.data.lyrics

/** The lyrics providers the app can ask, in their default order. */
enum class LyricsSource(
    val label: String,
    val detail: String,
) {
    LRCLIB("LRCLIB", "Line-synced lyrics from lrclib.net"),
    NETEASE("NetEase Cloud Music", "Word-synced where available"),
    YOUTUBE_MUSIC("YouTube Music", "The song's lyrics tab"),
}
