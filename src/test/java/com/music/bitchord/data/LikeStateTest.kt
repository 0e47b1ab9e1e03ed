/*
 * Checks that a per-song like override beats the library's liked-songs list. likeStatuses merges a
 * loaded library page with LikeState.overrides. Seeding liked IDs must not wipe an override that
 * was set earlier.
 */
package com.music.bitchord.data

import com.music.bitchord.data.model.LibraryPage
import com.music.bitchord.data.model.LikeStatus
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.UiState
import com.music.bitchord.ui.likeStatuses
import org.junit.Assert.assertEquals
import org.junit.Test

class LikeStateTest {
    @Test
    fun aLikeOverrideWinsOverTheLibrary() {
        // The user took back a like that the library still lists.
        LikeState.set("unliked0001", LikeStatus.INDIFFERENT)
        // seedLiked runs after set, so this order checks that seeding keeps the INDIFFERENT
        // override for an ID that the seed also lists.
        LikeState.seedLiked(setOf("unliked0001", "stillliked1"))
        val library = LibraryPage(
            likedSongs = listOf(Song("unliked0001", "A", "X", null), Song("stillliked1", "B", "X", null)),
            songs = emptyList(),
            shelves = emptyList(),
        )

        val statuses = likeStatuses(UiState.Success(library), LikeState.overrides.value)

        assertEquals(LikeStatus.INDIFFERENT, statuses["unliked0001"])
        assertEquals(LikeStatus.LIKE, statuses["stillliked1"])
        // The seeded ID that had no override is itself recorded as LIKE in the overrides map.
        assertEquals(LikeStatus.LIKE, LikeState.overrides.value["stillliked1"])
    }
}
