package com.music.bitchord.download

import java.util.Locale

import kotlin.comparisons.compareValues

/** Order collections by their full title (A before Z), case-insensitive. */
internal class TitleComparator : Comparator<SavedCollection> {
    /**
     * Locale.ROOT keeps the order the same whatever the device language; titles differing only in
     * case tie.
     */
    override fun compare(a: SavedCollection, b: SavedCollection) =
        compareValues(a.title.lowercase(Locale.ROOT), b.title.lowercase(Locale.ROOT))
}
