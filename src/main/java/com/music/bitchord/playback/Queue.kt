package com.music.bitchord.playback

import android.net.Uri
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.ShelfItem
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.artworkAt
import com.music.bitchord.data.sources.TrackMatcher

/**
 * The address a streamed song plays from: `bitchord://track/<videoId>` with the query that
 * [com.music.bitchord.data.sources.SourceResolver.targetIn] reads, so the service can look for
 * the same track at other sources when it opens it.
 */
internal fun streamUri(song: Song): Uri = Uri.Builder().scheme("bitchord").authority("track").appendPath(song.videoId)
    .appendQueryParameter("title", song.title)
    .appendQueryParameter("artist", song.artist)
    .apply {
        TrackMatcher.secondsOf(song.durationText)?.let { appendQueryParameter("duration", "$it") }
        song.albumName?.let { appendQueryParameter("album", it) }
        if (song.isExplicit) appendQueryParameter("explicit", "1")
        if (song.isVideo) appendQueryParameter("video", "1")
    }
    .build()

/**
 * A song as a queue item: the file it plays from, or its [streamUri]; its fields ride in the
 * metadata's extras so [toSong] gives the same song back on either side of the session. A value
 * of extension type, so `song.toMediaItem()` and `toMediaItem(song)` both call it.
 */
val toMediaItem: Song.() -> MediaItem = {
    MediaItem.Builder()
        .setMediaId(videoId)
        .setUri(localUri?.let(Uri::parse) ?: streamUri(this))
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(title)
                .setArtist(artist)
                .setAlbumTitle(albumName)
                .setArtworkUri(thumbnailUrl?.let { Uri.parse(artworkAt(it, 544)) })
                .setIsBrowsable(false)
                .setIsPlayable(true)
                .setExtras(
                    bundleOf(
                        "thumbnailUrl" to thumbnailUrl, "durationText" to durationText, "isExplicit" to isExplicit,
                        "isVideo" to isVideo, "setVideoId" to setVideoId, "radioName" to radioName,
                        "isConverted" to isConverted, "sourceQuality" to sourceQuality, "filePath" to filePath,
                        "downloadFormat" to downloadFormat, "fromAutoplay" to fromAutoplay,
                    ),
                )
                .build(),
        )
        .build()
}

/** The song a queue item was made from by [toMediaItem]. */
val toSong: MediaItem.() -> Song = {
    val e = mediaMetadata.extras ?: Bundle.EMPTY
    Song(
        mediaId, mediaMetadata.title?.toString().orEmpty(), mediaMetadata.artist?.toString().orEmpty(),
        e.getString("thumbnailUrl"), e.getString("durationText"), mediaMetadata.albumTitle?.toString(),
        e.getBoolean("isExplicit"), e.getBoolean("isVideo"), e.getString("setVideoId"), e.getString("radioName"),
        e.getBoolean("isConverted"), e.getString("sourceQuality"), e.getString("filePath"),
        e.getString("downloadFormat"), e.getBoolean("fromAutoplay"),
    )
}

/** Whether autoplay or a radio queued this item. */
val MediaItem.fromAutoplay: Boolean get() = mediaMetadata.extras?.getBoolean("fromAutoplay") == true

/** A shelf card as a playable item; null for cards that open a page. */
internal fun ShelfItem.toMediaItemOrNull(): MediaItem? = videoId?.let { toMediaItem(Song(it, title, subtitle, thumbnailUrl)) }

/** Replaces the queue with [songs] and plays from [startIndex]. */
fun playSongs(controller: MediaController, songs: List<Song>, startIndex: Int) {
    controller.setMediaItems(songs.map(toMediaItem), startIndex, 0L)
    controller.prepare()
    controller.play()
}

/**
 * Where autoplay's suggestions start after the current item, or the queue's end: songs the
 * listener queues go there, ahead of the suggestions.
 */
fun Player.autoplaySectionStart(): Int =
    (currentMediaItemIndex + 1 until mediaItemCount).firstOrNull { getMediaItemAt(it).fromAutoplay } ?: mediaItemCount

/** The queue edits that follow rebuild the queue as a radio: autoplay waits for [commitRadioQueue]. */
fun MediaController.beginRadioQueue() {
    sendCustomCommand(SessionCommand(PlaybackService.RADIO_BEGIN, Bundle.EMPTY), Bundle.EMPTY)
}

/** The radio queue is in place; the service starts a fresh suggestion history for it. */
fun MediaController.commitRadioQueue() {
    sendCustomCommand(SessionCommand(PlaybackService.RADIO_COMMIT, Bundle.EMPTY), Bundle.EMPTY)
}

/**
 * Up to [needed] songs of [current]'s radio that are not in [queue], marked as autoplay's and
 * queued under [current]'s radio name.
 */
suspend fun loadAutoplayTracks(queue: List<Song>, current: Song, needed: Int): Result<List<Song>> =
    YtMusicRepository.radio(current.videoId).map { radio ->
        val seen = queue.mapTo(HashSet()) { it.videoId }
        radio.filter { seen.add(it.videoId) }.take(needed).map { it.copy(radioName = current.radioName, fromAutoplay = true) }
    }
