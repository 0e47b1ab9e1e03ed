/*
 * The three rating states a song can carry, as SongMenu reports them.
 */
package com.music.bitchord.data.model

enum class LikeStatus {
    LIKE,
    DISLIKE,
    INDIFFERENT,
}
