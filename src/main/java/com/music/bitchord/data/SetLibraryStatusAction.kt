package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube

/** Changes the library status by sending its feedback [token]. */
class SetLibraryStatusAction(private val token: String) {
    /**
     * The token alone decides the change, and no state is read here.
     */
    suspend operator fun invoke() {
        Innertube.sendFeedback(token)
    }
}
