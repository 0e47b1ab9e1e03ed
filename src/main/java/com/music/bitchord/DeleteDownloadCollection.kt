/*
 * Suspending wrapper that hands the collection id and context to Downloads.deleteCollection.
 */
package com.music.bitchord

import android.content.Context

import com.music.bitchord.download.Downloads

internal suspend fun deleteDownloadCollection(context: Context, id: String) {
    Downloads.deleteCollection(context, id)
}
