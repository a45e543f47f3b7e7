// Stand-in for the Mapbox Maps SDK's com.mapbox.maps.Style (not served): keeps the sources, layers and images
// added to it; nothing is drawn.
package com.mapbox.maps

import android.graphics.Bitmap
import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.sources.Source

class Style internal constructor(val styleURI: String) {
    internal val sources = LinkedHashMap<String, Source>()
    /** Bottom to top: layers added later draw above earlier ones. */
    internal val layers = ArrayList<Layer>()
    internal val images = HashMap<String, Bitmap>()

    @Suppress("UNUSED_PARAMETER")
    fun addImage(imageId: String, bitmap: Bitmap, sdf: Boolean) {
        images[imageId] = bitmap
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    companion object {
        const val MAPBOX_STREETS = "mapbox://styles/mapbox/streets-v11"
    }
}
