package com.music.bitchord.playback

import com.music.bitchord.data.TrackLog
import com.music.bitchord.data.discord.DiscordRPC
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.settings.AppSettings

/**
 * Push the given position, duration and speed of [song] to Discord via
 * DiscordRPC.updateSong, together with the Discord settings (details,
 * status, button texts and visibility, activity type/name). A failure
 * is logged.
 */
internal suspend fun pushDiscordPresence(
    rpc: DiscordRPC,
    song: Song,
    positionMs: Long,
    durationMs: Long,
    speed: Float,
) {
    val result = rpc.updateSong(
        song,
        positionMs,
        durationMs,
        speed,
        AppSettings.discordUseDetails.value,
        AppSettings.discordStatus.value,
        AppSettings.discordButton1Text.value,
        AppSettings.discordButton1Visible.value,
        AppSettings.discordButton2Text.value,
        AppSettings.discordButton2Visible.value,
        AppSettings.discordActivityType.value,
        AppSettings.discordActivityName.value,
    )
    result.exceptionOrNull()?.let {
        TrackLog.d("BitChord", "Discord presence failed: ${it.message}", song.videoId)
    }
}
