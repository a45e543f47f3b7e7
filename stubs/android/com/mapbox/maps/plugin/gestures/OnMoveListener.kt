// Stand-in for the Mapbox Maps SDK's com.mapbox.maps.plugin.gestures.OnMoveListener (not served).
package com.mapbox.maps.plugin.gestures

import com.mapbox.android.gestures.MoveGestureDetector

interface OnMoveListener {
    fun onMoveBegin(detector: MoveGestureDetector)
    fun onMove(detector: MoveGestureDetector): Boolean
    fun onMoveEnd(detector: MoveGestureDetector)
}
