package com.music.bitchord.playback

import com.music.bitchord.data.discord.DiscordRPC
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Close the Discord connection when the service is destroyed.
 */
internal suspend fun closeDiscordRpcOnDestroy(
    wasUp: Boolean,
    rpc: DiscordRPC,
) {
    // Give the close call up to 3 seconds, then release the RPC
    // regardless of how it went.
    withTimeoutOrNull(3000L) {
        if (wasUp) runCatching { rpc.close() }
    }
    runCatching { rpc.closeRPC() }
}
