// Stand-in for the Mapbox Maps SDK's com.mapbox.maps.Size (not served).
package com.mapbox.maps

data class Size(val width: Float, val height: Float)
