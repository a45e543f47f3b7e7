// Stand-in for the Mapbox Search SDK's SearchResult (not served; imported here as results.SearchResult).
package results

import address.SearchAddress
import com.mapbox.geojson.Point

data class SearchResult(val name: String, val address: SearchAddress?, val point: Point?)
