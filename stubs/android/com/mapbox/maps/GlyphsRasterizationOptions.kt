// Stand-in for the Mapbox Maps SDK's com.mapbox.maps.GlyphsRasterizationOptions (not served).
package com.mapbox.maps

class GlyphsRasterizationOptions private constructor(
    val rasterizationMode: GlyphsRasterizationMode?,
    val fontFamily: String?
) {
    class Builder {
        private var rasterizationMode: GlyphsRasterizationMode? = null
        private var fontFamily: String? = null

        fun rasterizationMode(mode: GlyphsRasterizationMode) = apply { rasterizationMode = mode }
        fun fontFamily(fontFamily: String?) = apply { this.fontFamily = fontFamily }
        fun build() = GlyphsRasterizationOptions(rasterizationMode, fontFamily)
    }
}
