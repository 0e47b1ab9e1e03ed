/*
 * Exercises a signed-in account's edits through YtMusicRepository. Before each test, StandInServer
 * is started and Innertube.cookie is set. Each test makes playlist, rating or library changes and
 * reads them back through the repository's own browse, library and menu calls.
 */
package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.model.LikeStatus
import com.music.bitchord.data.model.PlaylistPrivacy
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StandInServer

/** The signed-in account's edits, read back through the repository. */
@RunWith(RobolectricTestRunner::class)
class YtMusicLibraryTest {
    @Before
    fun signIn() {
        StandInServer.start()
        // Every request made after this carries the cookie; the last test clears it again to check
        // the signed-out case.
        Innertube.cookie = "SAPISID=standin/abc; SID=standin"
    }

    @Test
    fun aPlaylistShowsEachEditFromCreationToDeletion() = runBlocking {
        // createPlaylist returns the new playlist's ID, and the playlist already holds the one
        // song passed in.
        val id = YtMusicRepository.createPlaylist("Road songs", PlaylistPrivacy.PRIVATE, listOf("nlDrive0001")).getOrThrow()
        YtMusicRepository.renamePlaylist(id, "Night roads").getOrThrow()
        // single fails if the renamed playlist is missing from the account's list or appears more
        // than once.
        assertEquals("Night roads", YtMusicRepository.userPlaylists().getOrThrow().single { it.playlistId == id }.title)

        // addToPlaylist returns a map from each added video ID to its setVideoId, which the page
        // below must show for that entry.
        val added = YtMusicRepository.addToPlaylist(id, listOf("ghSunset007")).getOrThrow()
        // A playlist is browsed by its ID with the "VL" prefix.
        val page = YtMusicRepository.browseSongs("VL$id").getOrThrow()
        // owned is true because this account created the playlist.
        assertEquals(true, page.owned)
        assertEquals(listOf("nlDrive0001", "ghSunset007"), page.songs.map { it.videoId })
        assertEquals(added["ghSunset007"], page.songs[1].setVideoId)

        // Removal takes pairs of setVideoId and videoId, so the entry's ID comes from the page
        // read above.
        YtMusicRepository.removeFromPlaylist(id, listOf(page.songs[0].setVideoId!! to "nlDrive0001")).getOrThrow()
        assertEquals(listOf("ghSunset007"), YtMusicRepository.browseSongs("VL$id").getOrThrow().songs.map { it.videoId })

        YtMusicRepository.deletePlaylist(id).getOrThrow()
        // After deletion, the playlist is gone from the account's list.
        assertFalse(YtMusicRepository.userPlaylists().getOrThrow().any { it.playlistId == id })
    }

    @Test
    fun aLikeShowsInTheLikedSongsAndTheSongMenu() = runBlocking {
        // A LIKE rating must show both in the library's liked songs and in the song's menu.
        YtMusicRepository.rate("ltAnchor011", LikeStatus.LIKE).getOrThrow()

        assertTrue(YtMusicRepository.library().getOrThrow().likedSongs.any { it.videoId == "ltAnchor011" })
        assertEquals(LikeStatus.LIKE, YtMusicRepository.songMenu("ltAnchor011").getOrThrow().likeStatus)
    }

    @Test
    fun songsAddedFromTheirMenuShowInTheLibraryApartFromTheLikedOnes() = runBlocking {
        val songs = listOf("nlNeon00002", "nlStatic003", "pbPaper0004", "pbRiver0005", "ghSunset007", "ghDance0008")
        // Each song is added using the library token from its own menu; the !! fails if a menu
        // offers no token.
        songs.forEach { YtMusicRepository.setLibraryStatus(YtMusicRepository.songMenu(it).getOrThrow().libraryToken!!).getOrThrow() }

        val library = YtMusicRepository.library().getOrThrow()
        // Six songs span two pages of the library's song list.
        assertEquals(songs.toSet(), library.songs.map { it.videoId }.toSet())
        // Adding songs to the library does not put them among the liked songs.
        assertTrue(library.likedSongs.none { it.videoId in songs })
        // The song's menu now reports it as in the library.
        assertTrue(YtMusicRepository.songMenu("pbPaper0004").getOrThrow().inLibrary)
    }

    @Test
    fun theAccountAndItsChannelsNeedTheSession() = runBlocking {
        assertEquals("Test Listener", YtMusicRepository.account().getOrThrow().name)
        // The first channel has no pageId and the second has one.
        assertEquals(listOf(null, "UCacct000000brand00000"), YtMusicRepository.accountChannels().getOrThrow().map { it.pageId })

        Innertube.cookie = null
        // Once the cookie is cleared, account() returns a failed Result instead of throwing.
        assertTrue(YtMusicRepository.account().isFailure)
    }
}
