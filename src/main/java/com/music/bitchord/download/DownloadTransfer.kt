package com.music.bitchord.download

import android.content.Context
import com.music.bitchord.data.DebugLog
import com.music.bitchord.data.model.Song
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.update

/**
 * Downloads one song along [route] and records the saved file.
 *
 * Lyrics and cover are fetched in parallel when the result can carry tags. Offline
 * HLS/DASH packages are saved through their own savers; everything else is streamed
 * into a pending store entry, tagged and then committed.
 */
internal suspend fun CoroutineScope.transferDownload(
    route: Downloads.Route,
    lyricsTask: Ref.ObjectRef<Deferred<LyricsTag.Embeddable?>>,
    artworkTask: Ref.ObjectRef<Deferred<MediaTagger.Artwork?>>,
    track: Song,
    context: Context,
    song: Song,
    id: String,
    pending: Ref.ObjectRef<DownloadStore.Pending?>,
) {
    // Without this, both tasks stay null and the awaits below yield no lyrics or cover.
    if (route.taggable && (route.offlineHls != null || MediaTagger.carriesTags(route.extension))) {
        lyricsTask.element = async { forTrackTag(track) }
        artworkTask.element = async { trackArtwork(track) }
    }

    val filename = DownloadStore.fileNameFor(track, route.extension)

    // A file with this name is already saved: adopt it instead of downloading again.
    DownloadStore.existing(context, filename)?.let { present ->
        DebugLog.d("BitChord", "$filename is already in Music; adopting it")
        // An adopted file is remembered without a download format.
        Downloads.remember(song, track, present)
        DownloadSession.done(id)
        Downloads.clear(id)
        return
    }

    // The value passed on is a fraction, not a percentage: 512 of 2048 bytes gives 0.25.
    val onProgress = { written: Long, total: Long ->
        val fraction = (written.toFloat()) / total.toFloat()
        Downloads._active.update { it + (id to DownloadState.Running(fraction)) }
        DownloadSession.running(id, fraction)
    }

    val hls = route.offlineHls
    if (hls != null) {
        // Both are awaited before saving because the package savers receive them for tagging.
        val embeddable = lyricsTask.element?.await()
        val artwork = artworkTask.element?.await()
        val savedFile = if (hls.dash) {
            OfflineDash.save(context, id, hls.url, hls.headers, onProgress, embeddable, artwork)
        } else {
            OfflineHls.save(context, id, hls.url, hls.headers, onProgress, embeddable, artwork)
        }
        Downloads.remember(song, track, savedFile, route.downloadFormat)
        DownloadSession.done(id)
        Downloads.clear(id)
        DebugLog.d("BitChord", "saved offline ${if (hls.dash) "DASH" else "HLS"} package for $filename")
        return
    }

    val destination = DownloadStore.begin(context, filename, route.mimeType)
    // Pending stays set from here until commit succeeds, so a non-null value always means an
    // unpublished entry.
    pending.element = destination
    destination.openStream().use { route.write(it, onProgress) }

    // Lyrics and cover are awaited only after the stream is written, so fetching them overlaps
    // with the download.
    val embeddable = lyricsTask.element?.await()
    val artwork = artworkTask.element?.await()

    // Tags are written into the still-pending entry, before it is published.
    MediaTagger.embed(context, destination.tagUri, track, route.extension, embeddable, artwork)

    // Committing publishes the pending entry.
    val savedFile = destination.commit()
    pending.element = null

    Downloads.remember(song, track, savedFile, route.downloadFormat)
    DownloadSession.done(id)
    Downloads.clear(id)
    DebugLog.d("BitChord", "saved $filename")
}
