// Stand-in for the Mapbox Search SDK's SearchOptions (not served; imported here as search.SearchOptions).
package search

class SearchOptions(val limit: Int = 10, val requestDebounce: Int? = null)
