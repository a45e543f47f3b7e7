// Stand-in for the Mapbox Maps SDK's location component plugin, com.mapbox.maps.plugin.locationcomponent
// (not served): settings only; no puck is drawn.
package com.mapbox.maps.plugin.locationcomponent

import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.LocationPuck
import com.mapbox.maps.plugin.LocationPuck2D

class LocationComponentPlugin {
    var enabled = false
    var locationPuck: LocationPuck = LocationPuck2D()
}

val MapView.location: LocationComponentPlugin get() = locationPlugin
