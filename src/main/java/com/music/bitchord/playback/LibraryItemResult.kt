/*
 * Builds the one MediaItem that the library session returns for a media id. Fixed ids map to named
 * folder items, and ids starting with "msg:" map to a login prompt. Any other id is looked up in
 * the song cache first, then falls back to a placeholder playlist folder or a placeholder track.
 */
package com.music.bitchord.playback

import androidx.media3.common.MediaItem
import androidx.media3.session.LibraryResult
import com.music.bitchord.R
import com.music.bitchord.data.model.Song

/**
 * Exact ids are matched before any prefix test, so "msg:login_required" is caught by name even
 * though the "msg:" branch would also give the login prompt. Every path yields an item, so the
 * result is always a success with null library params.
 */
internal fun PlaybackService.libraryItemResult(mediaId: String): LibraryResult<MediaItem> =
    LibraryResult.ofItem(
        when (mediaId) {
            "root" -> MediaItem.Builder()
                .setMediaId("root")
                .setMediaMetadata(
                    androidx.media3.common.MediaMetadata.Builder()
                        .setTitle(getString(R.string.app_name))
                        .setIsBrowsable(true)
                        .setIsPlayable(false)
                        .setFolderType(androidx.media3.common.MediaMetadata.FOLDER_TYPE_MIXED)
                        .build(),
                )
                .build()
            "liked" -> createFolderItem("liked", "Liked Music", folderType = androidx.media3.common.MediaMetadata.FOLDER_TYPE_PLAYLISTS)
            "quick_picks" -> createFolderItem(
                "quick_picks",
                "Quick Picks",
                folderType = androidx.media3.common.MediaMetadata.FOLDER_TYPE_ALBUMS,
                playable = true,
            )
            "recents" -> createFolderItem(
                "recents",
                "Recents",
                folderType = androidx.media3.common.MediaMetadata.FOLDER_TYPE_ALBUMS,
                playable = true,
            )
            "playlists" -> createFolderItem("playlists", "Playlists", folderType = androidx.media3.common.MediaMetadata.FOLDER_TYPE_PLAYLISTS)
            "more" -> createFolderItem("more", "More", folderType = androidx.media3.common.MediaMetadata.FOLDER_TYPE_MIXED)
            "downloads" -> createFolderItem("downloads", "Downloads")
            "local_music" -> createFolderItem("local_music", "Local Music")
            "msg:login_required" -> createLoginPromptItem()
            else -> when {
                // Any other "msg:" id also shows the login prompt, so message ids never reach the
                // song cache.
                mediaId.startsWith("msg:") -> createLoginPromptItem()
                else -> songCache.get(mediaId)?.let { song ->
                    toMediaItem(song)
                } ?: if (mediaId.startsWith("playlist:") || mediaId.startsWith("browse:")) {
                    // A "playlist:" or "browse:" id missing from the cache is marked both
                    // browsable and playable, so a controller can either open it or play it.
                    MediaItem.Builder()
                        .setMediaId(mediaId)
                        .setMediaMetadata(
                            androidx.media3.common.MediaMetadata.Builder()
                                .setTitle("Playlist")
                                .setIsBrowsable(true)
                                .setIsPlayable(true)
                                .setFolderType(androidx.media3.common.MediaMetadata.FOLDER_TYPE_PLAYLISTS)
                                .build(),
                        )
                        .build()
                } else {
                    // Any other unknown id still yields an item: a Song built from the id itself,
                    // with the placeholder text "Track" and "Artist".
                    toMediaItem(Song(mediaId, "Track", "Artist", null))
                }
            }
        },
        null,
    )
