package com.music.bitchord.data.lyrics

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Lyrics kept with a local file: an LRC file of the same name beside it. */
object EmbeddedLyrics {
    /**
     * The synced lines (gaps planted) of the LRC beside the file [uri] names (a path, a
     * `file:` URI or a MediaStore `content:` URI), or null when there is none.
     */
    suspend fun forUri(context: Context, uri: String): List<LyricLine>? = withContext(Dispatchers.IO) {
        val file = localFile(context, Uri.parse(uri)) ?: return@withContext null
        val lrc = File(file.parentFile, "${file.nameWithoutExtension}.lrc")
        if (!lrc.isFile) return@withContext null
        parseLrc(lrc.readText()).takeIf { it.isNotEmpty() }?.withInstrumentalGaps()
    }

    // MediaStore still reports the file's path, which is where a side LRC is found.
    private fun localFile(context: Context, uri: Uri): File? = when (uri.scheme) {
        null, "file" -> uri.path?.let(::File)
        "content" -> context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }?.let(::File)
        else -> null
    }
}
