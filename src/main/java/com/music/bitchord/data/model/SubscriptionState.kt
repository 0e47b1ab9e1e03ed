package com.music.bitchord.data.model

/** Whether the user is subscribed to the artist channel [channelId]. */
data class SubscriptionState(
    val channelId: String,
    val subscribed: Boolean,
)
