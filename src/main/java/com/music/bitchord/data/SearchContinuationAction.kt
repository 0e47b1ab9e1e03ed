/*
 * Fetches a later page of a search from its continuation token and parses it. Rows sharing an
 * identity key are dropped, and the next token is passed on.
 */
package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser
import com.music.bitchord.data.model.SearchFilter

class SearchContinuationAction(private val token: String, private val filter: SearchFilter) {
    suspend operator fun invoke(): YtMusicRepository.SearchPage {
        val body = Innertube.searchContinuation(token)
        // The parser gets true only under the VIDEOS filter and false for every other filter.
        val page = InnertubeParser.parseSearchPage(body, filter == SearchFilter.VIDEOS)
        // distinctBy keeps the first row for each key, so the parsed order stays.
        return YtMusicRepository.SearchPage(
            page.rows
                .distinctBy { YtMusicRepository.identityKey(it) },
            page.continuation,
        )
    }
}
