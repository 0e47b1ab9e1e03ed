package com.music.bitchord.download

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.music.bitchord.data.DebugLog
import com.music.bitchord.data.Http
import com.music.bitchord.data.innertube.resolveDownloadStream
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.settings.DownloadQuality
import com.music.bitchord.data.sources.StreamFormat
import java.io.File
import java.io.IOException
import java.io.OutputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** A short label for how a codec should appear on a download badge, or null to show nothing. */
private fun StreamFormat.downloadBadge(): String? = when {
    // Checked first: a Dolby Atmos stream shows DOLBY whatever its codec.
    isDolbyAtmos -> "DOLBY"
    codec.equals("flac", ignoreCase = true) || codec.equals("x-flac", ignoreCase = true) -> "FLAC"
    else -> null
}

/**
 * The app's downloads: the ones running or failed ([active]), the saved songs and where their
 * files are ([saved], persisted with what the songs looked like) and the saved collections.
 * [download] and [downloadCollection] start them; [init] (the app's start) loads what was saved.
 */
object Downloads {
    /** How long the music sources may look for a better copy before YouTube's is taken. */
    private const val LOOKUP_TIMEOUT_MS = 20_000L

    /** Extensions a lossless download is saved with; a file with one of them is kept. */
    val LOSSLESS_EXTENSIONS = listOf("flac")

    // WebM is saved as Matroska audio: MediaStore knows no audio/webm.
    private val MIME_TYPES = mapOf("flac" to "audio/flac", "mp3" to "audio/mpeg", "opus" to "audio/ogg", "m4a" to "audio/mp4", "mka" to "audio/x-matroska")

    /** An HLS playlist ([dash] false) or DASH manifest that is saved with its segments. */
    class Offline(val url: String, val headers: Map<String, String>, val dash: Boolean)

    /**
     * How a song is fetched and saved. [taggable] routes are a music source's own copy, a whole
     * file in the container its codec names (or a package), so title, artist, cover and lyrics
     * are written for them; YouTube's WebM stream is saved as it comes.
     */
    class Route(
        val extension: String,
        val mimeType: String,
        val describe: String,
        val downloadFormat: String?,
        val taggable: Boolean,
        val offlineHls: Offline?,
        val write: suspend (OutputStream, (Long, Long) -> Unit) -> Unit,
    )

    /** A download's plan: a [route] to fetch, or the [uri] of a lossless copy already saved. */
    class Prepared(val id: String, val track: Song, val route: Route?, val uri: String?)

    /** A saved song as it was when saved, and its file's [uri]. */
    @Serializable
    data class SavedSong(
        val videoId: String,
        val uri: String,
        val title: String,
        val artist: String,
        val thumbnailUrl: String?,
        val durationText: String?,
        val albumName: String?,
        val downloadFormat: String?,
    )

    internal val _active = MutableStateFlow<Map<String, DownloadState>>(emptyMap())
    val active: StateFlow<Map<String, DownloadState>> = _active.asStateFlow()

    /** Video id to the saved file's uri (a MediaStore `content:` uri or an offline package's path). */
    internal val _saved = MutableStateFlow<Map<String, String>>(emptyMap())
    val saved: StateFlow<Map<String, String>> = _saved.asStateFlow()

    internal val _savedMetadata = MutableStateFlow<Map<String, SavedSong>>(emptyMap())

    private val _collections = MutableStateFlow<List<SavedCollection>>(emptyList())
    val collections: StateFlow<List<SavedCollection>> = _collections.asStateFlow()

    internal lateinit var app: Context
    private lateinit var prefs: SharedPreferences
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Loads the saved songs and collections; the app's start runs it. */
    fun init(context: Context) {
        app = context.applicationContext
        prefs = app.getSharedPreferences("downloads", Context.MODE_PRIVATE)
        val songs = prefs.getString("songs", null)?.let { Json.decodeFromString<Map<String, SavedSong>>(it) }.orEmpty()
        _savedMetadata.value = songs
        _saved.value = songs.mapValues { it.value.uri }
        _collections.value = prefs.getString("collections", null)?.let { Json.decodeFromString<List<SavedCollection>>(it) }.orEmpty()
    }

    /** Starts downloading [song]; a song whose file is saved already is left as it is. */
    fun download(context: Context, song: Song): Job = scope.launch {
        if (savedUri(song.videoId, context) == null) runDownload(song, context)
    }

    /** Records the collection [id] with its [songs] and downloads each. */
    fun downloadCollection(context: Context, id: String, title: String, thumbnailUrl: String?, songs: List<Song>): List<Job> {
        val record = SavedCollection(id, title, thumbnailUrl, songs.map { it.videoId })
        setCollections(_collections.value.filter { it.id != id } + record)
        return songs.map { download(context, it) }
    }

    suspend fun prepare(context: Context, song: Song): Prepared = prepareDownload(song, context)

    /** A music source's copy when one beats YouTube's for [quality]; otherwise YouTube's Opus. */
    suspend fun routeFor(track: Song, quality: DownloadQuality): Route {
        val timedOut = Ref.BooleanRef().apply { element = true }
        val stream = withTimeoutOrNull(LOOKUP_TIMEOUT_MS) { lookupStream(track, quality, timedOut) }
        if (timedOut.element) DebugLog.w("BitChord", "source lookup for ${track.videoId} timed out; taking YouTube's copy")
        if (stream != null) {
            val format = stream.format
            val extension = when (format.codec.lowercase()) {
                "flac", "x-flac" -> "flac"
                "mp3", "mpeg" -> "mp3"
                "opus" -> "opus"
                else -> "m4a"
            }
            val path = stream.url.substringBefore('?')
            val offline = when {
                path.endsWith(".m3u8") -> Offline(stream.url, stream.headers, dash = false)
                path.endsWith(".mpd") -> Offline(stream.url, stream.headers, dash = true)
                else -> null
            }
            return Route(extension, MIME_TYPES.getValue(extension), "source ${format.summary}", format.downloadBadge(), true, offline, sinkWriter(stream))
        }
        val youtube = resolveDownloadStream(track.videoId, quality.maxKbps)
        val extension = if ("webm" in youtube.mime) "mka" else "m4a"
        return Route(extension, MIME_TYPES.getValue(extension), "YouTube ${youtube.kbps} kbps", null, false, null, trackSinkWriter(track, youtube, quality))
    }

    /** Saves [plan]; a failed or cancelled transfer removes its unpublished entry. */
    suspend fun transfer(context: Context, song: Song, plan: Prepared) = coroutineScope {
        val route = plan.route
        if (route == null) {
            // The lossless copy already saved is kept as it is.
            remember(song, plan.track, plan.uri!!)
            clear(plan.id)
            return@coroutineScope
        }
        val pending = Ref.ObjectRef<DownloadStore.Pending?>()
        try {
            transferDownload(route, Ref.ObjectRef(), Ref.ObjectRef(), plan.track, context, song, plan.id, pending)
        } finally {
            pending.element?.discard()
        }
    }

    fun remember(song: Song, track: Song, uri: String, downloadFormat: String? = null) {
        val saved = SavedSong(song.videoId, uri, track.title, track.artist, track.thumbnailUrl, track.durationText, track.albumName, downloadFormat)
        editSaved { it + (song.videoId to saved) }
    }

    fun forget(videoId: String) = editSaved { it - videoId }

    private fun editSaved(edit: (Map<String, SavedSong>) -> Map<String, SavedSong>) = synchronized(this) {
        val songs = edit(_savedMetadata.value)
        _savedMetadata.value = songs
        _saved.value = songs.mapValues { it.value.uri }
        prefs.edit().putString("songs", Json.encodeToString(songs)).apply()
    }

    private fun setCollections(list: List<SavedCollection>) = synchronized(this) {
        _collections.value = list.sortedWith(TitleComparator())
        prefs.edit().putString("collections", Json.encodeToString(_collections.value)).apply()
    }

    /** Ends [id]'s entry and its notification (a cancelled download ends here too). */
    fun clear(id: String) {
        _active.update { it - id }
        DownloadSession.done(id)
    }

    fun fail(id: String, message: String) {
        _active.update { it + (id to DownloadState.Failed(message)) }
        DownloadSession.done(id)
    }

    /** What a failed download tells the user. */
    fun friendly(e: Throwable): String = when (e) {
        is Http.HttpException -> "The server refused the download (HTTP ${e.code})"
        is IOException -> "Couldn't reach the server; check the connection and try again"
        // Stream resolution words its failures for the user.
        is IllegalStateException -> e.message ?: "Download failed"
        else -> "Download failed"
    }

    /** A saved file's uri: offline packages are recorded by path, MediaStore entries by uri. */
    fun toUri(saved: String): Uri = if (saved.startsWith("/")) Uri.fromFile(File(saved)) else Uri.parse(saved)

    suspend fun delete(context: Context, videoId: String): Boolean = withContext(Dispatchers.IO) { deleteSaved(videoId, context) }

    /** Deletes the collection's songs and forgets it. */
    suspend fun deleteCollection(context: Context, id: String) {
        val collection = _collections.value.firstOrNull { it.id == id } ?: return
        collection.videoIds.forEach { delete(context, it) }
        setCollections(_collections.value.filter { it.id != id })
    }

    suspend fun getDownloadedSongs(context: Context): List<Song> = withContext(Dispatchers.IO) { loadDownloadedSongs(context) }

    /** The saved collections with the songs of each that are still saved. */
    suspend fun getDownloadedCollections(context: Context): List<DownloadedCollection> {
        val songs = getDownloadedSongs(context).associateBy { it.videoId }
        return _collections.value
            .map { c -> DownloadedCollection(c.id, c.title, c.thumbnailUrl, c.videoIds.mapNotNull(songs::get)) }
            .sortedWith(CollectionTitleComparator<DownloadedCollection>())
    }

    /** The id a collection is recorded under for [browseId], or null when none is saved. */
    fun recordIdOf(browseId: String): String? = _collections.value.firstOrNull { it.id == browseId }?.id
}
