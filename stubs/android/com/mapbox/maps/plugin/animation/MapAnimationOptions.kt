// Stand-in for the Mapbox Maps SDK's com.mapbox.maps.plugin.animation.MapAnimationOptions (not served).
package com.mapbox.maps.plugin.animation

/**
 * Unlike the SDK's, only a duration is kept.
 */
class MapAnimationOptions private constructor(val duration: Long?) {
    class Builder {
        private var duration: Long? = null

        fun duration(duration: Long) = apply { this.duration = duration }
        fun build() = MapAnimationOptions(duration)
    }

    companion object {
        inline fun mapAnimationOptions(block: Builder.() -> Unit): MapAnimationOptions = Builder().apply(block).build()
    }
}
