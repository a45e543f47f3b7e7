// Stand-in for the Mapbox Maps SDK's com.mapbox.maps.MapView (not served): an empty view that owns the map and
// its plugins. A tap on it (touch down and up at about the same place) is a map click at that point.
package com.mapbox.maps

import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout
import com.mapbox.maps.plugin.compass.CompassPlugin
import com.mapbox.maps.plugin.gestures.GesturesPlugin
import com.mapbox.maps.plugin.locationcomponent.LocationComponentPlugin
import kotlin.math.hypot

open class MapView(context: Context, mapInitOptions: MapInitOptions) : FrameLayout(context) {
    private val mapboxMap = MapboxMap(::mapSize, mapInitOptions.mapOptions.pixelRatio, mapInitOptions.cameraOptions)
    internal val gesturesPlugin = GesturesPlugin()
    internal val compassPlugin = CompassPlugin()
    internal val locationPlugin = LocationComponentPlugin()
    private var downX = 0f
    private var downY = 0f

    init {
        mapInitOptions.styleUri?.let { mapboxMap.loadStyleUri(it) }
    }

    fun getMapboxMap(): MapboxMap = mapboxMap

    /** The view's size, or the screen's before the view is laid out. */
    private fun mapSize(): Size {
        if (width > 0 && height > 0) return Size(width.toFloat(), height.toFloat())
        val metrics = resources.displayMetrics
        return Size(metrics.widthPixels.toFloat(), metrics.heightPixels.toFloat())
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
            }
            MotionEvent.ACTION_UP -> if (hypot(event.x - downX, event.y - downY) < TAP_SLOP_DP * resources.displayMetrics.density) {
                mapboxMap.onClick(mapboxMap.coordinateForPixel(ScreenCoordinate(event.x.toDouble(), event.y.toDouble())))
            }
        }
        return true
    }

    private companion object {
        const val TAP_SLOP_DP = 8f
    }
}
