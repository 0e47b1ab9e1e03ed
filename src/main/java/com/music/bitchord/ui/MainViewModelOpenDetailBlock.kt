/*
 * Loads the song list and extras for one detail page, picks a source by checking the id and the
 * resolved type in turn, and writes the result into the matching entry of the detail stack. The
 * source is a downloaded playlist record, the offline downloads, the local audio list, an artist
 * page, or a generic browse page. Each branch only fills local variables, so the stack is updated
 * once at the end. If a continuation token came back, the remaining songs are then fetched through
 * fillIn.
 */
package com.music.bitchord.ui

import android.app.Application

import com.music.bitchord.R
import com.music.bitchord.data.LocalMediaRepository
import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.BrowseType
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.UiState
import com.music.bitchord.download.Downloads

/**
 * Body of [MainViewModel.openDetail]: loads the page for [browseId],
 * patches the loading entry on the detail stack with the result, then
 * starts the continuation fill.
 */
internal suspend fun MainViewModel.openDetailBlock(
    browseId: String,
    resolved: BrowseType,
    thumbnailUrl: String?,
    title: String,
    subtitle: String,
) {
    val app = getApplication<Application>()
    // Every branch below replaces this, including both fold outcomes, so the patched entry never
    // keeps Loading from here.
    var songs: UiState<List<Song>> = UiState.Loading
    // Browse-page extras, patched into the loading page below.
    var header: String? = null
    var subtitleOverride: String? = null
    var thumb: String? = null
    var continuation: String? = null
    var suggestedSongs: List<Song> = emptyList()
    var related: List<com.music.bitchord.data.model.RelatedCarousel> = emptyList()
    var descriptionText: String? = null
    var subscribersText: String? = null
    var monthlyListensText: String? = null
    var subscription: com.music.bitchord.data.model.SubscriptionState? = null
    var ownedLibrary: com.music.bitchord.data.model.LibraryState? = null

    // A downloaded playlist record takes priority over the reserved local ids and over the
    // resolved type.
    if (Downloads.recordIdOf(browseId) != null) {
        downloadedPlaylist(browseId).let {
            songs = if (it.isEmpty()) {
                UiState.Error(text(R.string.downloaded_playlist_empty))
            } else UiState.Success(it)
        }
    } else if (browseId == "local:downloads") {
        // Downloads page — the offline tracks as a detail list.
        Downloads.getDownloadedSongs(app).let {
            songs = if (it.isEmpty()) UiState.Error("No downloaded tracks") else UiState.Success(it)
        }
    } else if (browseId == "local:all") {
        // "All local songs" card — the full local audio list.
        when {
            // Without read permission the page shows a permission error rather than an empty-list
            // message.
            !LocalMediaRepository.hasStoragePermission(app) ->
                songs = UiState.Error(text(R.string.storage_required_read))
            else -> LocalMediaRepository.getLocalMusic(app).let {
                songs = if (it.isEmpty())
                    UiState.Error(text(R.string.no_local_audio_found)) else UiState.Success(it)
            }
        }
    } else if (resolved == BrowseType.ARTIST) {
        YtMusicRepository.artistPage(browseId).fold(
            { page ->
                related = page.sections
                // The artist page thumbnail always overrides the entry's own thumbnail in the
                // patch, but song artwork still prefers the caller's thumbnailUrl.
                thumb = page.thumbnailUrl; header = page.name
                descriptionText = page.description
                subscribersText = page.subscriberCountText
                monthlyListensText = page.monthlyListenerCount
                subscription = page.subscription
                songs = if (page.songs.isEmpty()) UiState.Error(text(R.string.no_tracks_here))
                else UiState.Success(
                    withArtwork(
                        page.songs,
                        thumbnailUrl ?: thumb,
                    ),
                )
            },
            { e -> songs = UiState.Error(friendly(e)) },
        )
    } else {
        YtMusicRepository.browseSongs(browseId).fold(
            { page ->
                page.owned?.let { setPlaylistOwned(browseId, it) }
                // Fill a blank title/subtitle and a missing thumbnail from
                // the page header.
                page.header?.let {
                    if (title.isBlank()) header = it.title
                    // Albums take a non-blank header subtitle even when the caller supplied one;
                    // other types only fill a blank subtitle.
                    if (resolved == BrowseType.ALBUM && it.subtitle.isNotBlank()) subtitleOverride = it.subtitle
                    else if (subtitle.isBlank()) subtitleOverride = it.subtitle
                    // The header thumbnail is used only when the caller passed none, so a known
                    // thumbnail is never replaced.
                    if (thumbnailUrl == null) thumb = it.thumbnailUrl
                }
                descriptionText = page.description
                songs = if (page.songs.isEmpty()) UiState.Error(text(R.string.no_tracks_here))
                else {
                    // Continuation, suggestions and library state are kept only when the first
                    // page has songs, so an empty page gets no fill-in.
                    continuation = page.continuation
                    suggestedSongs = withArtwork(page.suggested, thumbnailUrl ?: thumb)
                    ownedLibrary = page.library
                    UiState.Success(withArtwork(page.songs, thumbnailUrl ?: thumb))
                }
            },
            { e -> songs = UiState.Error(friendly(e)) },
        )
    }
    // Patch the loading entry for this page with the result.
    _detailStack.value = _detailStack.value.map { page ->
        if (page.browseId == browseId && page.songs is UiState.Loading) {
            // Only entries with this browseId that are still Loading are patched; an entry already
            // resolved keeps its content, and if the entry has left the stack nothing changes.
            // Null extras fall back to the entry's existing title, subtitle and thumbnail.
            page.copy(
                thumbnailUrl = thumb ?: page.thumbnailUrl,
                title = header ?: page.title,
                subtitle = subtitleOverride ?: page.subtitle,
                songs = songs,
                suggestedSongs = suggestedSongs,
                related = related,
                library = ownedLibrary,
                description = descriptionText,
                subscribersText = subscribersText,
                monthlyListensText = monthlyListensText,
                subscription = subscription,
            )
        } else {
            page
        }
    }
    // This runs after the patch, so fillIn finds the entry already holding the first page of
    // songs.
    continuation?.let { fillIn(it, thumbnailUrl ?: thumb, browseId) }
}
