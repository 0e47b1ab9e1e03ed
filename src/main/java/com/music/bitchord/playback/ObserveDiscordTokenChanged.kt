package com.music.bitchord.playback

import com.music.bitchord.data.discord.DiscordRPC
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal class ObserveDiscordTokenChanged(private val service: PlaybackService) {
    suspend operator fun invoke(token: String?) {
        // Stops any pending presence update before its client is replaced.
        service.discordUpdateJob?.cancel()
        val previous = service.discordRpc
        if (previous != null) {
            // Tears down the previous client on IO without being cancelled.
            val wasLive = service.discordPresenceUp
            // Cleared before teardown so the closing client is not treated as live.
            service.discordPresenceUp = false
            withContext(Dispatchers.IO + NonCancellable) {
                // Only the live presence is ended under the timeout; closeRPC() always runs.
                withTimeoutOrNull(3000) {
                    runCatching { if (wasLive) previous.close() }
                }
                runCatching { previous.closeRPC() }
            }
        }
        // Cleared even for a null token, so no client remains.
        service.discordRpc = null
        if (token == null) return
        service.discordRpc = DiscordRPC(service, token)
        // Publish presence right away if something is already playing.
        val player = service.player
        if (player != null && player.isPlaying) service.pushDiscordPresence(player)
    }
}
