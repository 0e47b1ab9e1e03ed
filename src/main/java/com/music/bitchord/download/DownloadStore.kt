package com.music.bitchord.download

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import com.music.bitchord.data.model.Song
import java.io.File
import java.io.OutputStream

/**
 * The app's music storage: MediaStore entries in Music/BitChord, so downloads show in every
 * player. An entry stays pending (hidden from other apps) until it is written and tagged.
 */
object DownloadStore {
    private val FOLDER = "${Environment.DIRECTORY_MUSIC}/BitChord/"
    private val audio = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI

    /** An entry being written; [tagUri] is where its tags go before [commit] publishes it. */
    class Pending(private val context: Context, val tagUri: Uri) {
        fun openStream(): OutputStream = context.contentResolver.openOutputStream(tagUri, "w")!!

        /** Publishes the entry and returns its uri. */
        fun commit(): String {
            context.contentResolver.update(tagUri, ContentValues().apply { put(MediaColumns.IS_PENDING, 0) }, null, null)
            return tagUri.toString()
        }

        fun discard() {
            context.contentResolver.delete(tagUri, null, null)
        }
    }

    fun begin(context: Context, filename: String, mimeType: String): Pending {
        val values = ContentValues().apply {
            put(MediaColumns.DISPLAY_NAME, filename)
            put(MediaColumns.MIME_TYPE, mimeType)
            put(MediaColumns.RELATIVE_PATH, FOLDER)
            put(MediaColumns.IS_PENDING, 1)
        }
        return Pending(context, context.contentResolver.insert(audio, values) ?: error("Couldn't create $filename in Music"))
    }

    /** The uri of the saved file named [filename], or null when there is none. */
    fun existing(context: Context, filename: String): String? =
        context.contentResolver.query(
            audio, arrayOf(MediaColumns._ID), "${MediaColumns.DISPLAY_NAME} = ? AND ${MediaColumns.RELATIVE_PATH} = ?", arrayOf(filename, FOLDER), null,
        )?.use { if (it.moveToFirst()) ContentUris.withAppendedId(audio, it.getLong(0)).toString() else null }

    fun exists(context: Context, uri: Uri): Boolean =
        if (uri.scheme == "file") File(uri.path!!).exists()
        else context.contentResolver.query(uri, arrayOf(MediaColumns._ID), null, null, null)?.use { it.moveToFirst() } == true

    /** A `file:` uri names an offline package's manifest: its whole folder goes. */
    fun delete(context: Context, uri: Uri): Boolean =
        if (uri.scheme == "file") File(uri.path!!).parentFile!!.deleteRecursively()
        else context.contentResolver.delete(uri, null, null) > 0

    /** "Artist - Title.ext", with the characters file systems refuse replaced. */
    fun fileNameFor(track: Song, extension: String): String =
        "${track.artist} - ${track.title}".replace(Regex("""[\\/:*?"<>|]"""), "_") + ".$extension"
}
