// Stand-in for the Mapbox Search SDK's search engine settings (not served; imported here as search.SearchConfig).
package search

class SearchConfig(val accessToken: String)
