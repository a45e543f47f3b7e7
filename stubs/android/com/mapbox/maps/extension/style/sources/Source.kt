// Stand-in for the Mapbox Maps SDK's com.mapbox.maps.extension.style.sources.Source (not served).
package com.mapbox.maps.extension.style.sources

abstract class Source(val sourceId: String)
