/*
 * Sends a finished listen to ListenBrainz with the user's token, the play window and the optional
 * duration.
 */
package com.music.bitchord.playback

import com.music.bitchord.data.model.Song
import com.music.bitchord.data.scrobbling.ListenBrainzManager
import com.music.bitchord.data.settings.AppSettings

internal suspend fun submitListenBrainzFinishedAction(
    lbToken: String,
    song: Song,
    startMs: Long,
    endMs: Long,
    dur: Long?,
) {
    // The setting is read on each call, so a change applies to the next submission.
    val primary = AppSettings.listenBrainzPrimaryArtistOnly.value
    ListenBrainzManager.submitFinished(lbToken, song, startMs, endMs, dur, primary)
}
