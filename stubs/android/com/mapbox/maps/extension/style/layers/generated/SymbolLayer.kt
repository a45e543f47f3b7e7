// Stand-in for the Mapbox Maps SDK's com.mapbox.maps.extension.style.layers.generated.SymbolLayer and symbolLayer()
// (not served): keeps its properties; nothing is drawn.
package com.mapbox.maps.extension.style.layers.generated

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.Layer

class SymbolLayer(override val layerId: String, val sourceId: String) : Layer() {
    val properties = HashMap<String, Any>()

    fun iconSize(iconSize: Double) = apply { properties["icon-size"] = iconSize }
    fun iconImage(iconImage: String) = apply { properties["icon-image"] = iconImage }
    fun iconImage(iconImage: Expression) = apply { properties["icon-image"] = iconImage }
    /**
     * The colour int is kept as it is, while the SDK converts it to an rgba colour expression
     * before setting it.
     */
    fun iconColor(iconColor: Int) = apply { properties["icon-color"] = iconColor }
    fun iconColor(iconColor: Expression) = apply { properties["icon-color"] = iconColor }
    fun textField(textField: Expression) = apply { properties["text-field"] = textField }
    fun filter(filter: Expression) = apply { properties["filter"] = filter }
}

fun symbolLayer(layerId: String, sourceId: String, block: SymbolLayer.() -> Unit): SymbolLayer =
    SymbolLayer(layerId, sourceId).apply(block)
