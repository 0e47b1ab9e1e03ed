package com.music.bitchord.data

import com.music.bitchord.data.model.ShelfItem

/** Getter for a shelf item's thumbnail URL. */
internal object ThumbnailUrlGetter {
    /**
     * A function reference, usable wherever a (ShelfItem) -> String? is expected.
     */
    val thumbnailUrlOf: (ShelfItem) -> String? = ShelfItem::thumbnailUrl
}
