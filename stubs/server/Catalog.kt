/*
 * The stand-in server's catalog (catalog.json beside this file): artists, albums, songs,
 * playlists, moods, lyrics and the signed-in account with its library. Parts read it and keep
 * their edits in the mutable library state.
 */
package stubs.server

import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class Artist(val id: String, val name: String, val subscribers: String)

@Serializable
data class Album(val id: String, val playlistId: String, val title: String, val artist: String, val year: String)

@Serializable
data class Track(
    val videoId: String,
    val title: String,
    val artists: List<String>,
    val album: String? = null,
    val durationSec: Int,
    val explicit: Boolean = false,
    /** A music video rather than an album track. */
    val video: Boolean = false,
    /** For a video, the album track that is its audio version. */
    val audioVersion: String? = null,
    /** The player endpoint offers only ciphered formats (no plain URL) for it. */
    val ciphered: Boolean = false,
)

@Serializable
data class Playlist(val id: String, val title: String, val owner: String = "", val songs: List<String>)

@Serializable
data class Mood(val title: String, val params: String, val songs: List<String>)

@Serializable
data class MoodSection(val title: String, val items: List<Mood>)

@Serializable
data class Channel(val name: String, val handle: String, val channelId: String)

@Serializable
data class Library(
    val liked: List<String>,
    val playlists: List<Playlist>,
    val history: List<String>,
    val subscriptions: List<String>,
    val savedPlaylists: List<String>,
)

@Serializable
data class Account(
    val name: String,
    val email: String,
    val handle: String,
    val channelId: String,
    val channels: List<Channel>,
    val library: Library,
)

@Serializable
data class Catalog(
    val artists: List<Artist>,
    val albums: List<Album>,
    val songs: List<Track>,
    val playlists: List<Playlist>,
    val moods: List<MoodSection>,
    /** Enhanced LRC by video id: `[mm:ss.xx]` line times, `<mm:ss.xx>` word times where known. */
    val lyrics: Map<String, String>,
    val account: Account,
) {
    fun song(id: String) = songs.firstOrNull { it.videoId == id }
    fun artist(id: String) = artists.firstOrNull { it.id == id }
    fun album(id: String) = albums.firstOrNull { it.id == id || it.playlistId == id }
    fun artistNames(track: Track) = track.artists.mapNotNull { artist(it)?.name }.joinToString(", ")

    companion object {
        val instance: Catalog by lazy {
            val file = listOf(File("stubs/server/catalog.json"), File("../stubs/server/catalog.json")).first { it.exists() }
            Json.decodeFromString(serializer(), file.readText())
        }
    }
}
