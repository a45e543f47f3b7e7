// Stand-in for the Mapbox Maps SDK's com.mapbox.maps.plugin.Plugin (not served): the stand-in map view has its
// plugins built in, so the list only names them.
package com.mapbox.maps.plugin

sealed class Plugin {
    data class Mapbox(val id: String) : Plugin()
}
