/*
 * Forwards the last song's token, start time and duration to ListenBrainzManager.submitFinished,
 * with the current wall-clock time as the end time.
 */
package com.music.bitchord.playback

import com.music.bitchord.data.model.Song
import com.music.bitchord.data.scrobbling.ListenBrainzManager
import com.music.bitchord.data.settings.AppSettings

/**
 * Submit a ListenBrainz "finished" listen that ends now, honouring the
 * `listenBrainzPrimaryArtistOnly` setting.
 */
internal suspend fun submitListenBrainzFinished(
    lbToken: String,
    lastSong: Song,
    lastStart: Long,
    lastDuration: Long?,
) {
    // Read on each call, so a change to this setting applies to the next submission.
    val primaryOnly = AppSettings.listenBrainzPrimaryArtistOnly.value
    ListenBrainzManager.submitFinished(
        lbToken,
        lastSong,
        lastStart,
        System.currentTimeMillis(),
        lastDuration,
        primaryOnly,
    )
}
