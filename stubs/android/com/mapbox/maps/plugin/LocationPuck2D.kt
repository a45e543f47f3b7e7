// Stand-in for the Mapbox Maps SDK's com.mapbox.maps.plugin.LocationPuck2D (not served).
package com.mapbox.maps.plugin

import android.graphics.drawable.Drawable

data class LocationPuck2D(
    val topImage: Drawable? = null,
    val bearingImage: Drawable? = null,
    val shadowImage: Drawable? = null
) : LocationPuck()
