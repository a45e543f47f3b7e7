// Stand-in for the Mapbox Maps SDK's com.mapbox.maps.TileStoreUsageMode (not served).
package com.mapbox.maps

enum class TileStoreUsageMode { DISABLED, READ_ONLY, READ_AND_UPDATE }
