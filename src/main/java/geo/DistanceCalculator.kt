package geo

import com.mapbox.geojson.Point
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** Great-circle distances on the earth. */
object DistanceCalculator {
    private const val EARTH_RADIUS_KM = 6371.0

    /** The distance between [a] and [b] in kilometres (haversine formula). */
    fun distance(a: Point, b: Point): Double {
        val dLat = Math.toRadians(b.latitude() - a.latitude())
        val dLng = Math.toRadians(b.longitude() - a.longitude())
        val h = sin(dLat / 2).pow(2) +
            cos(Math.toRadians(a.latitude())) * cos(Math.toRadians(b.latitude())) * sin(dLng / 2).pow(2)
        return 2 * EARTH_RADIUS_KM * asin(sqrt(h))
    }
}
