// Stand-in for the Mapbox Maps SDK's com.mapbox.maps.plugin.LocationPuck (not served).
package com.mapbox.maps.plugin

sealed class LocationPuck
