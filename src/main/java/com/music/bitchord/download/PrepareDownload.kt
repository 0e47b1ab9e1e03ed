package com.music.bitchord.download

import android.content.Context
import com.music.bitchord.data.DebugLog
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.settings.AppSettings

/**
 * Decides how [song] is saved: an already saved lossless file is kept as-is,
 * otherwise a download route is picked for the configured quality.
 */
suspend fun prepareDownload(song: Song, context: Context): Downloads.Prepared {
    val track = song
    // Read once, so the lossless check and the route use the same quality.
    val quality = AppSettings.downloadQuality.value

    // A lossless file already saved for this track is kept as-is.
    if (quality.keepsLossless) {
        // The first extension in LOSSLESS_EXTENSIONS whose file exists wins.
        val uri = Downloads.LOSSLESS_EXTENSIONS.firstNotNullOfOrNull { ext ->
            DownloadStore.existing(context, DownloadStore.fileNameFor(track, ext))
        }
        // No route and the existing uri; the route path below passes a route and no uri.
        if (uri != null) return Downloads.Prepared(song.videoId, track, null, uri)
    }

    val route = Downloads.routeFor(track, quality)
    DebugLog.d("BitChord", "downloading ${song.videoId} as .${route.extension} (${route.describe}, ${quality.label})")
    return Downloads.Prepared(song.videoId, track, route, null)
}
