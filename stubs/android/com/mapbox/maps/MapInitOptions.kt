// Stand-in for the Mapbox Maps SDK's com.mapbox.maps.MapInitOptions (not served).
package com.mapbox.maps

import android.content.Context
import com.mapbox.maps.plugin.Plugin

/**
 * Plugins default to empty here, not to the SDK's full list.
 */
data class MapInitOptions(
    val context: Context,
    val resourceOptions: ResourceOptions = ResourceOptions.Builder().build(),
    val mapOptions: MapOptions = MapOptions.Builder().applyDefaultParams(context).build(),
    val plugins: List<Plugin> = emptyList(),
    val cameraOptions: CameraOptions? = null,
    val textureView: Boolean = false,
    val styleUri: String? = Style.MAPBOX_STREETS
)
