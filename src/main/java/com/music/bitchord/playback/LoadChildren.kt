/*
 * Answers media library browse requests for the playback service by mapping a parent id to a list
 * of MediaItems. Fixed ids build folder nodes or read cached recents, quick picks and liked songs,
 * and show a login prompt when Innertube has no cookie. Playlist nodes get ids prefixed playlist:
 * or browse:, which later requests route to timed fetches. Songs from those fetches, downloads and
 * local music are stored in songCache so a bare song id can be resolved afterwards.
 */
package com.music.bitchord.playback

import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import com.google.common.collect.ImmutableList
import com.music.bitchord.data.LocalMediaRepository
import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.model.artworkAt
import com.music.bitchord.download.Downloads
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Browse children for [parentId]. The recents and quick picks nodes are returned
 * with grid content style extras; every other node passes [params] through.
 */
internal suspend fun PlaybackService.loadChildren(
    parentId: String,
    params: MediaLibraryService.LibraryParams?,
): LibraryResult<ImmutableList<MediaItem>> {
    // Computed before the when so that the same test also picks the grid extras for the returned
    // params below.
    val isBrowsableContent = parentId == "recents" || parentId == "quick_picks"
    val items: List<MediaItem> = when (parentId) {
        "root" -> listOf(
            createFolderItem("recents", "Recents", browsable = true, folderType = MediaMetadata.FOLDER_TYPE_ALBUMS),
            createFolderItem("quick_picks", "Quick Picks", browsable = true, folderType = MediaMetadata.FOLDER_TYPE_ALBUMS),
            createFolderItem("playlists", "Playlists", folderType = MediaMetadata.FOLDER_TYPE_PLAYLISTS),
            createFolderItem("more", "More", folderType = MediaMetadata.FOLDER_TYPE_MIXED),
        )
        "recents" -> {
            // A missing cache counts as empty. The login prompt appears only when there are no
            // cached songs and no cookie; otherwise the node is empty.
            val songs = cachedRecentsSongs().orEmpty()
            if (songs.isNotEmpty()) songs.map { withGridStyle(it.toMediaItem()) }
            else if (Innertube.cookie == null) listOf(withGridStyle(createLoginPromptItem()))
            else emptyList()
        }
        "quick_picks" -> {
            // The video ids of the cached recents are collected into a HashSet and passed to the
            // quick picks lookup.
            val songs = cachedQuickPicksSongs(cachedRecentsSongs().orEmpty().mapTo(HashSet()) { it.videoId }).orEmpty()
            if (songs.isNotEmpty()) songs.map { withGridStyle(it.toMediaItem()) }
            else {
                // Fall back to the items of the cached home feed shelves
                val shelfItems = cachedHomeFeed()?.shelves
                    ?.flatMap { it.items }
                    ?.mapNotNull { it.toMediaItemOrNull() }
                    .orEmpty()
                // Shelf items that toMediaItemOrNull cannot convert are dropped, so a feed with no
                // convertible items falls through to the login prompt or the empty case.
                if (shelfItems.isNotEmpty()) shelfItems.map { withGridStyle(it) }
                else if (Innertube.cookie == null) listOf(withGridStyle(createLoginPromptItem()))
                else emptyList()
            }
        }
        "more" -> listOf(
            createFolderItem("liked", "Liked Music", folderType = MediaMetadata.FOLDER_TYPE_PLAYLISTS),
            createFolderItem("downloads", "Downloads", folderType = MediaMetadata.FOLDER_TYPE_MIXED),
            createFolderItem("local_music", "Local Music", folderType = MediaMetadata.FOLDER_TYPE_MIXED),
        )
        "liked" -> {
            // Without a cookie the liked node shows only the prompt, and an empty liked cache
            // shows the prompt too even when a cookie is set.
            if (Innertube.cookie == null) listOf(createLoginPromptItem())
            else {
                val songs = cachedLikedSongs()
                if (songs.isNotEmpty()) songs.map { it.toMediaItem() }
                else listOf(createLoginPromptItem())
            }
        }
        "downloads" -> Downloads.getDownloadedSongs(this).onEach { songCache[it.videoId] = it }.map { it.toMediaItem() }
        "local_music" -> LocalMediaRepository.getLocalMusic(this).onEach { songCache[it.videoId] = it }.map { it.toMediaItem() }
        "playlists" -> {
            val playlists = try {
                // withTimeoutOrNull returns null after 3000 ms and thrown exceptions are caught,
                // so a slow or failing fetch yields an empty node instead of an error.
                withTimeoutOrNull(3000) { fetchPlaylists() } ?: emptyList()
            } catch (e: Exception) {
                emptyList()
            }
            playlists.map { item ->
                val browseId = item.browseId ?: "VL${item.videoId}"
                // For example, browseId VLabc gives playlist:abc and MPxyz gives browse:MPxyz; the
                // else branch strips these prefixes again when the item is opened. A null browseId
                // is first rebuilt from the videoId with a VL prefix.
                val mediaId = if (browseId.startsWith("VL")) "playlist:${browseId.removePrefix("VL")}" else "browse:$browseId"
                // Artwork stays null when the item has no thumbnail URL.
                val artworkUri = item.thumbnailUrl?.let { artworkAt(it, 544) }?.let { Uri.parse(it) }
                MediaItem.Builder()
                    .setMediaId(mediaId)
                    .setMediaMetadata(MediaMetadata.Builder()
                        .setTitle(item.title).setSubtitle(item.subtitle).setArtworkUri(artworkUri)
                        .setIsBrowsable(true).setIsPlayable(true).setFolderType(MediaMetadata.FOLDER_TYPE_PLAYLISTS).build())
                    .build()
            }
        }
        else -> if (parentId.startsWith("playlist:")) {
            val playlistId = parentId.removePrefix("playlist:")
            val songs = try {
                withTimeoutOrNull(2500) { fetchPlaylistSongs(playlistId) } ?: emptyList()
            } catch (e: Exception) {
                emptyList()
            }
            // Caching each song lets a later request whose parentId is that song's videoId resolve
            // through the last branch.
            songs.onEach { songCache[it.videoId] = it }.map { it.toMediaItem() }
        } else if (parentId.startsWith("browse:")) {
            val browseId = parentId.removePrefix("browse:")
            val songs = try {
                withTimeoutOrNull(2500) { fetchBrowseSongs(browseId) } ?: emptyList()
            } catch (e: Exception) {
                emptyList()
            }
            songs.onEach { songCache[it.videoId] = it }.map { it.toMediaItem() }
        } else songCache[parentId]?.let { listOf(it.toMediaItem()) } ?: emptyList()
    }
    val returnParams = if (isBrowsableContent) MediaLibraryService.LibraryParams.Builder().setExtras(Bundle().apply {
        // Grid style hints under the media3 and the legacy key spellings
        putInt("android.media.browse.extra.CONTENT_STYLE_BROWSABLE_HINT", 4)
        putInt("android.media.browse.extra.CONTENT_STYLE_PLAYABLE_HINT", 4)
        putInt("androidx.media.contentstyle.CONTENT_STYLE_BROWSABLE_HINT", 4)
        putInt("androidx.media.contentstyle.CONTENT_STYLE_PLAYABLE_HINT", 4)
        putInt("androidx.media.utils.CONTENT_STYLE_BROWSABLE_HINT", 4)
        putInt("androidx.media.utils.CONTENT_STYLE_PLAYABLE_HINT", 4)
        putInt("android.media.extras.CONTENT_STYLE_BROWSABLE_HINT", 4)
        putInt("android.media.extras.CONTENT_STYLE_PLAYABLE_HINT", 4)
        putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 4)
        putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 4)
        // Declare content style support as well as hinting it
        putBoolean("android.media.browse.extra.CONTENT_STYLE_SUPPORTED", true)
        putBoolean("androidx.media.contentstyle.CONTENT_STYLE_SUPPORTED", true)
    }).build() else params
    // ImmutableList.copyOf copies the items into the immutable list type that
    // LibraryResult.ofItemList takes.
    return LibraryResult.ofItemList(ImmutableList.copyOf(items), returnParams)
}
