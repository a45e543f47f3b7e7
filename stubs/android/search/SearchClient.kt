// Stand-in for the Mapbox Search SDK's service provider of the search history (not served; imported here as
// search.SearchClient).
package search

import history.SearchResultsSource

class SearchClient private constructor() {
    class Builder {
        fun build() = SearchResultsSource()
    }

    companion object {
        fun builder() = Builder()
    }
}
