/*
 * Invoking the object fetches suggestions for the stored input and returns the parser's list of
 * strings.
 */
package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser

class SearchSuggestionsAction(private val input: String) {
    suspend operator fun invoke(): List<String> =
        InnertubeParser.parseSearchSuggestions(Innertube.searchSuggestions(input))
}
