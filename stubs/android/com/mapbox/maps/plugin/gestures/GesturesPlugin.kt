// Stand-in for the Mapbox Maps SDK's gestures plugin, com.mapbox.maps.plugin.gestures (not served): its settings and
// the map's click and move listeners. Taps reach the click listeners through the stand-in MapView.
package com.mapbox.maps.plugin.gestures

import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap

class GesturesPlugin {
    var pitchEnabled = true
}

val MapView.gestures: GesturesPlugin get() = gesturesPlugin

fun MapboxMap.addOnMapClickListener(listener: OnMapClickListener) {
    clickListeners.add(listener)
}

fun MapboxMap.addOnMoveListener(listener: OnMoveListener) {
    moveListeners.add(listener)
}
