package com.music.bitchord.download

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Saves an HLS media playlist for offline play, with every segment it names. */
object OfflineHls {
    // Segment lines, and the URI attribute of tags such as EXT-X-MAP.
    private val refs = Regex("""^(?!#)(\S+)$|URI="([^"]+)"""", RegexOption.MULTILINE)

    suspend fun save(
        context: Context,
        id: String,
        url: String,
        headers: Map<String, String>,
        onProgress: (Long, Long) -> Unit,
        lyrics: LyricsTag.Embeddable?,
        artwork: MediaTagger.Artwork?,
    ): String = savePackage(context, id, url, headers, onProgress, lyrics, artwork, refs, "m3u8")
}

/**
 * Saves the manifest at [url] and each file [refs] finds in it (group 1 or 2) into the app's
 * offline/[id] folder, the manifest naming the saved copies. A package has no tags, so lyrics go
 * beside it as an LRC of the manifest's name and the cover as cover.*. Returns the manifest's path.
 */
internal suspend fun savePackage(
    context: Context,
    id: String,
    url: String,
    headers: Map<String, String>,
    onProgress: (Long, Long) -> Unit,
    lyrics: LyricsTag.Embeddable?,
    artwork: MediaTagger.Artwork?,
    refs: Regex,
    extension: String,
): String = withContext(Dispatchers.IO) {
    val dir = File(context.filesDir, "offline/$id").apply { deleteRecursively(); mkdirs() }
    val manifest = ByteArrayOutputStream().also { Downloader.fetchDirect(url, headers, it) { _, _ -> } }.toString("UTF-8")
    val names = LinkedHashMap<String, String>()
    val local = refs.replace(manifest) { match ->
        val ref = match.groupValues[1].ifEmpty { match.groupValues[2] }
        val name = names.getOrPut(ref) { "part${names.size}." + ref.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "bin") }
        match.value.replace(ref, name)
    }
    names.entries.forEachIndexed { i, (ref, name) ->
        File(dir, name).outputStream().use { Downloader.fetchDirect(URL(URL(url), ref).toString(), headers, it) { _, _ -> } }
        onProgress(i + 1L, names.size.toLong())
    }
    lyrics?.let { File(dir, "index.lrc").writeText(it.text) }
    artwork?.let { File(dir, "cover." + it.mime.substringAfter('/')).writeBytes(it.bytes) }
    File(dir, "index.$extension").apply { writeText(local) }.path
}
