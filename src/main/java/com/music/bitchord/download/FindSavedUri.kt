package com.music.bitchord.download

import android.content.Context
import android.net.Uri

import com.music.bitchord.data.DebugLog

/**
 * The place a track got saved to - or null if we never saved it, or we saved it and the file is
 * no longer there.
 */
fun savedUri(videoId: String, context: Context): Uri? {
    val recorded = Downloads._saved.value[videoId] ?: return null
    val uri = Downloads.toUri(recorded)
    if (!DownloadStore.exists(context, uri)) {
        // The file is gone - forget it.
        DebugLog.d("BitChord", "$videoId was downloaded but the file is gone; forgetting it")
        // Here a lookup drops the record, so later calls return null straight from the map without
        // checking storage.
        Downloads.forget(videoId)
        return null
    }
    return uri
}
