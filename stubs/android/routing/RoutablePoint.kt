// Stand-in for the Mapbox Search SDK's RoutablePoint (not served; imported here as routing.RoutablePoint).
package routing

import com.mapbox.geojson.Point

data class RoutablePoint(val point: Point, val name: String)
