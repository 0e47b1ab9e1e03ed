/*
 * Runs the first page of a search for a query with the filter's params. It returns the rows
 * deduplicated by identity key, plus the continuation token that SearchContinuationAction takes
 * for later pages.
 */
package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser
import com.music.bitchord.data.model.SearchFilter

class SearchPageAction(private val query: String, private val filter: SearchFilter) {
    suspend operator fun invoke(): YtMusicRepository.SearchPage {
        val body = Innertube.search(query, filter.params)
        // The second argument is true only for SearchFilter.VIDEOS.
        val page = InnertubeParser.parseSearchPage(body, filter == SearchFilter.VIDEOS)
        return YtMusicRepository.SearchPage(
            page.rows
                .distinctBy { YtMusicRepository.identityKey(it) },
            page.continuation,
        )
    }
}
