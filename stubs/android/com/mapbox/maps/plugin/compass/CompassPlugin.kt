// Stand-in for the Mapbox Maps SDK's compass plugin, com.mapbox.maps.plugin.compass (not served): settings only.
package com.mapbox.maps.plugin.compass

import com.mapbox.maps.MapView

class CompassPlugin {
    var fadeWhenFacingNorth = true
}

val MapView.compass: CompassPlugin get() = compassPlugin
