// Stand-in for the Mapbox Maps SDK's com.mapbox.maps.dsl.cameraOptions (not served).
package com.mapbox.maps.dsl

import com.mapbox.maps.CameraOptions

inline fun cameraOptions(block: CameraOptions.Builder.() -> Unit): CameraOptions =
    CameraOptions.Builder().apply(block).build()
