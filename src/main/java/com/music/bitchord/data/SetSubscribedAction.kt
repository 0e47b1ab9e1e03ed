/*
 * Invoking the object passes the channel id and subscribed flag to Innertube.setSubscribed.
 */
package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube

class SetSubscribedAction(private val channelId: String, private val subscribed: Boolean) {
    suspend operator fun invoke() {
        Innertube.setSubscribed(channelId, subscribed)
    }
}
