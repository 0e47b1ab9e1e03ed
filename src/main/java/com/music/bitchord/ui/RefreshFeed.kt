/*
 * Runs the loader for the given feed, then clears that feed's refreshing flag once the loader
 * returns.
 */
package com.music.bitchord.ui

import com.music.bitchord.ui.MainViewModel.Feed

internal suspend fun MainViewModel.refreshFeed(feed: Feed, identity: String) {
    when (feed) {
        Feed.HOME    -> refreshHome(identity)
        Feed.EXPLORE -> fetchExplore()
        Feed.LIBRARY -> fetchLibrary(identity)
    }
    _refreshing.value -= feed
}
