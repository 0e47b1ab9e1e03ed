package com.music.bitchord.ui

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.PlaylistPrivacy
import com.music.bitchord.data.model.ShelfItem
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.UserPlaylist

/**
 * Create a playlist on the account with the given privacy and put it in
 * the Library screen. Optionally seed it with a song.
 */
internal suspend fun createPlaylist(
    name: String,
    privacy: PlaylistPrivacy,
    song: Song?,
    model: MainViewModel,
) {
    // On failure nothing is recorded: no ownership, no stale flag, no Library or shelf entry.
    YtMusicRepository.createPlaylist(
        name = name,
        privacy = privacy,
        videoIds =
            buildList {
                // Without a song the playlist is created from an empty id list, so it starts
                // empty.
                if (song != null) add(song.videoId)
            },
    ).onSuccess { id ->
        // Remember the new playlist as owned under its VL-prefixed browse id.
        model.setPlaylistOwned("VL$id", isOwned = true)
        model.libraryStale = true
        // Built once so Library and the shelf show the same title, subtitle and thumbnail; the
        // subtitle is empty when unseeded.
        val created =
            UserPlaylist(
                playlistId = id,
                title = name,
                subtitle = if (song != null) "1 song" else "",
                thumbnailUrl = song?.thumbnailUrl,
            )
        // Show it under Library immediately, deduped by playlist id.
        model._playlists.value =
            listOf(created) + model._playlists.value.filter { it.playlistId != created.playlistId }
        // And at the top of the playlist shelf, deduped by browse id.
        model.editPlaylistShelf { shelf ->
            listOf(
                ShelfItem(
                    title = created.title,
                    subtitle = created.subtitle,
                    thumbnailUrl = created.thumbnailUrl,
                    videoId = null,
                    browseId = created.browseId,
                ),
            ) + shelf.filter { it.browseId != created.browseId }
        }
    }
}
