// Stand-in for the Mapbox Maps SDK's layer functions of a style in com.mapbox.maps.extension.style.layers
// (not served).
package com.mapbox.maps.extension.style.layers

import com.mapbox.maps.Style

/** Layer ids are unique within a style, as in the real map. */
fun Style.addLayer(layer: Layer) {
    check(layers.none { it.layerId == layer.layerId }) { "Add layer failed: layer ${layer.layerId} already exists" }
    layers.add(layer)
}

inline fun <reified T : Layer> Style.getLayerAs(layerId: String): T? = getLayer(layerId) as? T

fun Style.getLayer(layerId: String): Layer? = layers.firstOrNull { it.layerId == layerId }
