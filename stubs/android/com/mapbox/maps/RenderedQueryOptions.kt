// Stand-in for the Mapbox Maps SDK's com.mapbox.maps.RenderedQueryOptions (not served). The filter is kept but
// not applied.
package com.mapbox.maps

class RenderedQueryOptions(val layerIds: List<String>?, val filter: Any?)
