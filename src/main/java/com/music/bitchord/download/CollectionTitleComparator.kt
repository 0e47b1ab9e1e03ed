package com.music.bitchord.download

// Orders downloaded collections by title, ignoring case.
internal class CollectionTitleComparator<T> : Comparator<Any?> {
    /**
     * Each element must be a non-null DownloadedCollection, or the cast throws.
     */
    override fun compare(a: Any?, b: Any?): Int =
        compareValues((a as DownloadedCollection).title.lowercase(), (b as DownloadedCollection).title.lowercase())
}
