/*
 * Returns the first non-empty channel list from two endpoints tried in order.
 */
package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser
import com.music.bitchord.data.model.AccountChannel

/**
 * Linked account channels via `account/accounts_list`, falling back to
 * `account/account_switcher` when that call fails or yields no channels.
 */
suspend fun accountChannels(): List<AccountChannel> {
    // A request or parse failure is logged and becomes an empty list, which sends control to the
    // fallback.
    val fromList = runCatching {
        InnertubeParser.parseAccountChannels(Innertube.accountsList())
    }.onFailure { e ->
        DebugLog.w("BitChord", "accounts_list unavailable: ${e.message}")
    }.getOrDefault(emptyList())
    if (fromList.isNotEmpty()) return fromList
    // Failures here propagate, and an empty list is returned as is.
    return InnertubeParser.parseAccountChannels(Innertube.accountSwitcher())
}
