// Stand-in for the Mapbox Maps SDK's com.mapbox.maps.extension.style.layers.Layer (not served).
package com.mapbox.maps.extension.style.layers

abstract class Layer {
    abstract val layerId: String
}
