// Stand-in for the Mapbox Maps SDK's com.mapbox.maps.MapOptions and MapOptions.Builder.applyDefaultParams (not served).
package com.mapbox.maps

import android.content.Context

class MapOptions private constructor(
    val constrainMode: ConstrainMode?,
    val glyphsRasterizationOptions: GlyphsRasterizationOptions?,
    val pixelRatio: Float
) {
    class Builder {
        private var constrainMode: ConstrainMode? = null
        private var glyphsRasterizationOptions: GlyphsRasterizationOptions? = null
        private var pixelRatio = 1f

        fun constrainMode(mode: ConstrainMode) = apply { constrainMode = mode }
        fun glyphsRasterizationOptions(options: GlyphsRasterizationOptions) = apply { glyphsRasterizationOptions = options }
        fun pixelRatio(ratio: Float) = apply { pixelRatio = ratio }
        fun build() = MapOptions(constrainMode, glyphsRasterizationOptions, pixelRatio)
    }
}

/**
 * Sets only the pixel ratio, unlike the SDK's version, which also sets the constrain mode and
 * glyph rasterization.
 */
fun MapOptions.Builder.applyDefaultParams(context: Context): MapOptions.Builder =
    pixelRatio(context.resources.displayMetrics.density)
