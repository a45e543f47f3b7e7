// Stand-in for the Mapbox Maps SDK's source functions of a style in com.mapbox.maps.extension.style.sources
// (not served).
package com.mapbox.maps.extension.style.sources

import com.mapbox.maps.Style

/** Source ids are unique within a style, as in the real map. */
fun Style.addSource(source: Source) {
    check(source.sourceId !in sources) { "Add source failed: source ${source.sourceId} already exists" }
    sources[source.sourceId] = source
}

fun Style.getSource(sourceId: String): Source? = sources[sourceId]

inline fun <reified T : Source> Style.getSourceAs(sourceId: String): T? = getSource(sourceId) as? T
