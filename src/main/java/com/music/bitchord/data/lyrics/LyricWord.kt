package com.music.bitchord.data.lyrics

/** One word of a word-synced [LyricLine], sung from [startMs] to [endMs]. */
data class LyricWord(
    val text: String,
    val startMs: Long,
    val endMs: Long,
)
