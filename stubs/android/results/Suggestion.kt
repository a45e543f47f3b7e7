// Stand-in for the Mapbox Search SDK's SearchSuggestion (not served; imported here as results.Suggestion): an
// address found for a query, resolved to its result by SearchService.selectSuggestion.
package results

import address.SearchAddress

data class Suggestion internal constructor(
    val name: String,
    val address: SearchAddress?,
    internal val query: String,
    internal val result: SearchResult
)
