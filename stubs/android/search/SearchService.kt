// Stand-in for the Mapbox Search SDK's search engine (not served; imported here as search.SearchService). It searches
// the address list in SearchAddresses by text: an address matches when it contains every word of the query. The
// answer comes on the main thread after the request debounce, as the SDK's does; a selected suggestion is kept in
// the search history (history.SearchResultsSource).
package search

import android.os.Handler
import android.os.Looper
import history.Place
import history.SearchResultsSource
import results.SearchResult
import results.Suggestion
import routing.RoutablePoint
import tasks.SearchTask

class SearchService private constructor(val config: SearchConfig) {
    private val handler = Handler(Looper.getMainLooper())

    fun search(query: String, options: SearchOptions, listener: SearchListener): SearchTask {
        val words = query.lowercase().split(' ', ',').filter { it.isNotBlank() }
        val answer = Runnable {
            val suggestions = SearchAddresses.all
                .filter { result -> words.isNotEmpty() && words.all { it in result.fullText() } }
                .take(options.limit)
                .map { Suggestion(it.name, it.address, query, it) }
            listener.onSuggestionsFound(suggestions, ResponseInfo(ResponseInfo.Request(query)))
        }
        handler.postDelayed(answer, (options.requestDebounce ?: 0).toLong())
        return SearchTask { handler.removeCallbacks(answer) }
    }

    fun selectSuggestion(suggestion: Suggestion, listener: SearchListener) {
        handler.post {
            val result = suggestion.result
            try {
                SearchResultsSource.add(
                    Place(result.name, result.point, result.address, result.point?.let { listOf(RoutablePoint(it, result.name)) }, null)
                )
            } catch (e: Exception) {
                listener.onError(e)
                return@post
            }
            listener.onSearchResult(suggestion, result, ResponseInfo(ResponseInfo.Request(suggestion.query)))
        }
    }

    private fun SearchResult.fullText() =
        listOfNotNull(name, address?.neighborhood, address?.locality, address?.postcode, address?.place, address?.region)
            .joinToString(" ").lowercase()

    companion object {
        fun create(config: SearchConfig) = SearchService(config)
    }
}
