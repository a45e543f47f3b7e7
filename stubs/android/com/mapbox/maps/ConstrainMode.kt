// Stand-in for the Mapbox Maps SDK's com.mapbox.maps.ConstrainMode (not served).
package com.mapbox.maps

enum class ConstrainMode { NONE, HEIGHT_ONLY, WIDTH_AND_HEIGHT }
