// Stand-in for the Mapbox Maps SDK's com.mapbox.maps.CameraState and its toCameraOptions() (not served).
package com.mapbox.maps

import com.mapbox.geojson.Point

data class CameraState(val center: Point, val zoom: Double, val bearing: Double, val pitch: Double)

fun CameraState.toCameraOptions(): CameraOptions =
    CameraOptions.Builder().center(center).zoom(zoom).bearing(bearing).pitch(pitch).build()
