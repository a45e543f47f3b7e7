// Stand-in for the Mapbox Search SDK's HistoryRecord (not served; imported here as history.Place): a chosen search
// result kept in the search history.
package history

import address.SearchAddress
import com.mapbox.geojson.Point
import result.SearchResultMetadata
import routing.RoutablePoint

data class Place(
    val name: String,
    val point: Point?,
    val address: SearchAddress?,
    val routablePoints: List<RoutablePoint>?,
    val metadata: SearchResultMetadata?
)
