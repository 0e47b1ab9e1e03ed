package com.music.bitchord.ui

import com.music.bitchord.data.LikeState
import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.LikeStatus

internal suspend fun MainViewModel.rateAndUpdate(
        videoId: String, status: com.music.bitchord.data.model.LikeStatus, previous: com.music.bitchord.data.model.LikeStatus,
    ) {
        val ok = YtMusicRepository.rate(videoId, status).isSuccess
        if (ok) {
            libraryStale = true
            // Anything but a like drops the track from the liked lists;
            // clearing a previous like also forgets it from the library.
            if (status != LikeStatus.LIKE) dropFromLikedLists(videoId)
            // Only like to indifferent forgets the track; like to dislike keeps it.
            if (previous == LikeStatus.LIKE && status == LikeStatus.INDIFFERENT)
                forgetFromLibrary(videoId)
        } else {
            // Puts back the caller's previous status when the request fails.
            LikeState.set(videoId, previous)              // revert on failure
        }
    }
