package com.music.bitchord.playback

/** Passes the token on only when Discord is enabled and the token is not blank. */
internal class ObserveDiscordTokenFilter {
    /**
     * Disabled and blank both give null, so callers handle one no-token case.
     */
    suspend operator fun invoke(token: String, enabled: Boolean): String? = if (enabled && token.isNotBlank()) token else null
}
