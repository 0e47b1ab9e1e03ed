package com.music.bitchord.data.model

/** The signed-in account as the account menu names it. */
data class Account(
    val name: String,
    val email: String,
    val thumbnailUrl: String?,
)
