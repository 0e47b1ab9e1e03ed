package com.music.bitchord.playback

import com.music.bitchord.data.discord.DiscordRPC

/** Close [rpc], ignoring any failure. */
internal suspend fun clearDiscordPresence(rpc: DiscordRPC) {
  // Any close failure is swallowed, so this call never throws.
  runCatching { rpc.close() }
}
