/*
 * Checks SourceConfig's displayName fallbacks (label, then host, then the kind's label) and its
 * rule that a server kind needs an address.
 */
package com.music.bitchord.data.sources

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SourceConfigTest {
    @Test
    fun displayNameTakesTheLabelThenTheHostThenTheKind() {
        assertEquals("Mine", SourceConfig(kind = SourceKind.ADDON, label = "Mine", baseUrl = "https://a.example").displayName)
        // A blank label is skipped. Only the host is kept, without the /x path.
        assertEquals("a.example", SourceConfig(kind = SourceKind.ADDON, label = "  ", baseUrl = "https://a.example/x").displayName)
        assertEquals(SourceKind.ADDON.label, SourceConfig(kind = SourceKind.ADDON).displayName)
        // A baseUrl with no readable host falls through to the kind's label.
        assertEquals(SourceKind.ADDON.label, SourceConfig(kind = SourceKind.ADDON, baseUrl = "not a url").displayName)
    }

    @Test
    fun aServerKindIsCompleteOnlyWithAnAddress() {
        // A whitespace-only address does not count.
        assertFalse(SourceConfig(kind = SourceKind.ADDON, baseUrl = " ").isComplete)
        assertTrue(SourceConfig(kind = SourceKind.ADDON, baseUrl = "https://a.example").isComplete)
        // YouTube needs no address, so a config with none is already complete.
        assertTrue(SourceConfig(kind = SourceKind.YOUTUBE).isComplete)
    }
}
