// Stand-in for the Mapbox Search SDK's search callback (not served; imported here as search.SearchListener).
package search

import results.SearchResult
import results.Suggestion

interface SearchListener {
    fun onSuggestionsFound(suggestions: List<Suggestion>, responseInfo: ResponseInfo)
    fun onResultsFound(suggestion: Suggestion, results: List<SearchResult>, responseInfo: ResponseInfo)
    fun onSearchResult(suggestion: Suggestion, result: SearchResult, responseInfo: ResponseInfo)
    fun onError(e: Exception)
}
