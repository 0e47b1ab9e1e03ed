package com.music.bitchord.ui

import com.music.bitchord.data.YtMusicRepository

internal suspend fun MainViewModel.fetchSuggestions(input: String) {
    // Check before and after the network call that the input is still
    // wanted, so a superseded call does not replace the suggestions.
    if (!stillWanted(input)) return
    val remote = YtMusicRepository.searchSuggestions(input).getOrNull() ?: return
    if (!stillWanted(input)) return
    // The input always comes first; remote entries equal to it, ignoring case, are dropped.
    _suggestions.value = buildList {
        add(input)
        remote.filterNot { it.equals(input, ignoreCase = true) }.forEach(::add)
    }
}
