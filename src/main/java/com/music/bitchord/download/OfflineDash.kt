package com.music.bitchord.download

import android.content.Context

/**
 * Saves a DASH manifest for offline play with the files it names: BaseURLs and a SegmentList's
 * initialization and segment URLs (templated segments are not listed, so they are not saved).
 */
object OfflineDash {
    private val refs = Regex("""<BaseURL>([^<]+)</BaseURL>|(?:sourceURL|media)="([^"]+)"""")

    suspend fun save(
        context: Context,
        id: String,
        url: String,
        headers: Map<String, String>,
        onProgress: (Long, Long) -> Unit,
        lyrics: LyricsTag.Embeddable?,
        artwork: MediaTagger.Artwork?,
    ): String = savePackage(context, id, url, headers, onProgress, lyrics, artwork, refs, "mpd")
}
