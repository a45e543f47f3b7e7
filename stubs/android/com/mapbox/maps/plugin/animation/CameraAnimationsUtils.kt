// Stand-in for the Mapbox Maps SDK's com.mapbox.maps.plugin.animation.flyTo (not served): the camera jumps to the
// target at once, and the map goes idle after it.
package com.mapbox.maps.plugin.animation

import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapboxMap

@Suppress("UNUSED_PARAMETER")
fun MapboxMap.flyTo(cameraOptions: CameraOptions, animationOptions: MapAnimationOptions? = null) {
    setCamera(cameraOptions)
}
