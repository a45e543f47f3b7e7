// Stand-in for the Mapbox Maps SDK's com.mapbox.maps.ResourceOptions and ResourceOptions.Builder.applyDefaultParams
// (not served). Nothing is downloaded, so the token is only kept.
package com.mapbox.maps

import android.content.Context

class ResourceOptions private constructor(val accessToken: String, val tileStoreUsageMode: TileStoreUsageMode) {
    class Builder {
        private var accessToken = ""
        private var tileStoreUsageMode = TileStoreUsageMode.READ_ONLY

        fun accessToken(token: String) = apply { accessToken = token }
        fun tileStoreUsageMode(mode: TileStoreUsageMode) = apply { tileStoreUsageMode = mode }
        fun build() = ResourceOptions(accessToken, tileStoreUsageMode)
    }
}

@Suppress("UNUSED_PARAMETER")
fun ResourceOptions.Builder.applyDefaultParams(context: Context): ResourceOptions.Builder = this
