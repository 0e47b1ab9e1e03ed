package com.music.bitchord.playback

import kotlinx.coroutines.flow.FlowCollector

/** Re-publishes the Discord presence on every combined emission while the player is playing. */
internal class ObserveDiscordPlayingListCollector(private val service: PlaybackService) : FlowCollector<List<Any?>> {
    override suspend fun emit(value: List<Any?>) {
        val player = service.player
        // The emitted values are ignored; nothing is sent while paused or without a player.
        if (player != null && player.isPlaying) service.pushDiscordPresence(player)
    }
}
