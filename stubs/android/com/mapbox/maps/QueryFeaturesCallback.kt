// Stand-in for the Mapbox Maps SDK's com.mapbox.maps.QueryFeaturesCallback (not served).
package com.mapbox.maps

import com.mapbox.bindgen.Expected

fun interface QueryFeaturesCallback {
    fun run(features: Expected<String, List<QueriedFeature>>)
}
