// Stand-in for the Mapbox Maps SDK's com.mapbox.maps.ScreenCoordinate (not served).
package com.mapbox.maps

data class ScreenCoordinate(val x: Double, val y: Double)
