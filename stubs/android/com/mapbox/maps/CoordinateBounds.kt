// Stand-in for the Mapbox Maps SDK's com.mapbox.maps.CoordinateBounds (not served).
package com.mapbox.maps

import com.mapbox.geojson.Point

data class CoordinateBounds(val southwest: Point, val northeast: Point) {
    fun latitudeSpan(): Double = northeast.latitude() - southwest.latitude()
}
