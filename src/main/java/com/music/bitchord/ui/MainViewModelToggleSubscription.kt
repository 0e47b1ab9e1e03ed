package com.music.bitchord.ui

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.SubscriptionState

/** Perform the subscribe/unsubscribe call, rolling back the optimistic page update on failure. */
internal suspend fun MainViewModel.runToggleSubscription(
    state: SubscriptionState,
    target: Boolean,
    optimisticBrowseId: String,
) {
    val remote = YtMusicRepository.setSubscribed(state.channelId, target)
    // Success only marks the library stale; failure puts back state.subscribed, the pre-toggle
    // value, on the page.
    if (remote.isSuccess) libraryStale = true
    else setSubscribedOnPage(optimisticBrowseId, state.subscribed)
}
