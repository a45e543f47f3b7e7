// Stand-in for the Mapbox Maps SDK's com.mapbox.maps.extension.style.sources.generated.GeoJsonSource (not served):
// keeps its features (a FeatureCollection or a single Feature; "null" or other GeoJSON means none) and its
// clustering settings; features are not clustered.
package com.mapbox.maps.extension.style.sources.generated

import com.google.gson.JsonParser
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.maps.extension.style.sources.Source

class GeoJsonSource private constructor(builder: Builder) : Source(builder.sourceId) {
    var features: List<Feature> = builder.features
        private set
    val cluster = builder.cluster
    val clusterMaxZoom = builder.clusterMaxZoom
    val clusterRadius = builder.clusterRadius

    fun data(value: String) = apply { features = parse(value) }
    fun feature(value: Feature) = apply { features = listOf(value) }
    fun featureCollection(value: FeatureCollection) = apply { features = value.features().orEmpty() }

    class Builder(val sourceId: String) {
        internal var features: List<Feature> = emptyList()
        internal var cluster = false
        internal var clusterMaxZoom = 14L
        internal var clusterRadius = 50L
        internal var lineMetrics = false

        fun data(value: String) = apply { features = parse(value) }
        fun featureCollection(value: FeatureCollection) = apply { features = value.features().orEmpty() }
        fun cluster(value: Boolean) = apply { cluster = value }
        fun clusterMaxZoom(value: Long) = apply { clusterMaxZoom = value }
        fun clusterRadius(value: Long) = apply { clusterRadius = value }
        fun lineMetrics(value: Boolean) = apply { lineMetrics = value }
        fun build() = GeoJsonSource(this)
    }

    private companion object {
        fun parse(json: String): List<Feature> {
            val element = JsonParser.parseString(json)
            if (!element.isJsonObject) return emptyList()
            // A bare geometry such as a Point gives no features here, though the SDK's GeoJSON
            // source accepts and renders one.
            return when (element.asJsonObject.get("type")?.asString) {
                "FeatureCollection" -> FeatureCollection.fromJson(json).features().orEmpty()
                "Feature" -> listOf(Feature.fromJson(json))
                else -> emptyList()
            }
        }
    }
}
