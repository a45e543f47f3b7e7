// Stand-in for the Mapbox Maps SDK's com.mapbox.maps.QueriedFeature (not served).
package com.mapbox.maps

import com.mapbox.geojson.Feature

data class QueriedFeature(val feature: Feature, val source: String, val sourceLayer: String?)
