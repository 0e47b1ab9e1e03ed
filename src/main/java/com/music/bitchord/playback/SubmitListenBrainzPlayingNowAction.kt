/*
 * Reports the current track and position to ListenBrainz as playing now.
 */
package com.music.bitchord.playback

import com.music.bitchord.data.model.Song
import com.music.bitchord.data.scrobbling.ListenBrainzManager
import com.music.bitchord.data.settings.AppSettings

internal suspend fun submitListenBrainzPlayingNowAction(
    lbToken: String,
    song: Song,
    positionMs: Long,
    dur: Long?,
) {
    // The setting is read on each call, so a change applies to the next report.
    val primary = AppSettings.listenBrainzPrimaryArtistOnly.value
    ListenBrainzManager.submitPlayingNow(lbToken, song, positionMs, dur, primary)
}
