// Stand-in for the Mapbox Maps SDK's com.mapbox.maps.plugin.gestures.OnMapClickListener (not served).
package com.mapbox.maps.plugin.gestures

import com.mapbox.geojson.Point

fun interface OnMapClickListener {
    fun onMapClick(point: Point): Boolean
}
