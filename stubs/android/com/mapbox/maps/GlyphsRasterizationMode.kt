// Stand-in for the Mapbox Maps SDK's com.mapbox.maps.GlyphsRasterizationMode (not served).
package com.mapbox.maps

enum class GlyphsRasterizationMode { NO_GLYPHS_RASTERIZED_LOCALLY, IDEOGRAPHS_RASTERIZED_LOCALLY, ALL_GLYPHS_RASTERIZED_LOCALLY }
