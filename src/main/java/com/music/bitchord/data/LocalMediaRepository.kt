/*
 * Reads the device's music from MediaStore into `Song` values. The permission to check depends on
 * the SDK level. The query runs on the IO dispatcher, keeps only rows flagged as music, sorts them
 * by title, and maps each row through fixed column indices. A null cursor also gives an empty
 * list.
 */
package com.music.bitchord.data

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import com.music.bitchord.data.model.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The device's own music, read from MediaStore. Without the permission to read audio nothing
 * is read and the list is empty.
 */
object LocalMediaRepository {
    fun hasStoragePermission(context: Context): Boolean {
        // From Android 13 (TIRAMISU) audio is read with READ_MEDIA_AUDIO; older versions use
        // READ_EXTERNAL_STORAGE.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_AUDIO
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }

    /** Every music file, by title, as a [Song] whose localUri is its MediaStore content URI. */
    suspend fun getLocalMusic(context: Context): List<Song> {
        if (!hasStoragePermission(context)) return emptyList()
        return withContext(Dispatchers.IO) {
            val collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            // The indices 0–5 read below follow this order, so reordering it breaks the mapping.
            val projection = arrayOf(
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.DURATION,
            )
            val cursor = context.contentResolver.query(
                collection,
                projection,
                "${MediaStore.Audio.Media.IS_MUSIC} != 0",
                null,
                MediaStore.Audio.Media.TITLE,
            ) ?: return@withContext emptyList()
            // `toList()` runs inside `use`, so every row is read before the cursor closes.
            cursor.use { c ->
                generateSequence { if (c.moveToNext()) c else null }.map {
                    val id = c.getLong(0)
                    // MediaStore durations are in milliseconds; for example, 215000 ms becomes 215
                    // s and "3:35".
                    val seconds = c.getLong(5) / 1000
                    // Ids are prefixed with "local_", which keeps them apart from the ids used
                    // elsewhere in the app.
                    Song(
                        videoId = "local_$id",
                        title = c.getString(1),
                        artist = c.getString(2),
                        thumbnailUrl = ContentUris.withAppendedId(ALBUM_ART, c.getLong(4)).toString(),
                        durationText = "%d:%02d".format(seconds / 60, seconds % 60),
                        albumName = c.getString(3),
                        filePath = ContentUris.withAppendedId(collection, id).toString(),
                    )
                }.toList()
            }
        }
    }

    /**
     * The base URI to which each row's album id is appended to form its thumbnail.
     */
    private val ALBUM_ART = Uri.parse("content://media/external/audio/albumart")
}
