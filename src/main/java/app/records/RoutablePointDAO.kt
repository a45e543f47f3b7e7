/*
 * Maps a RoutablePoint to and from a Gson-serialized record whose fields may be missing after
 * parsing, so isValid must pass before conversion back.
 */
package app.records

import com.google.gson.annotations.SerializedName
import com.mapbox.geojson.Point
import routing.RoutablePoint

internal data class RoutablePointDAO(
    @SerializedName("point") private val point: Point? = null,
    @SerializedName("name") private val name: String? = null
) : DataRecord<RoutablePoint> {

    /**
     * Precondition: isValid must return true first, because each !! throws NullPointerException
     * when the parsed JSON lacked that key.
     */
    override fun createData() = RoutablePoint(
        point = point!!,
        name = name!!
    )

    override fun isValid() = point != null && name != null

    companion object {
        fun fromRoutablePoint(routablePoint: RoutablePoint?): RoutablePointDAO? {
            if (routablePoint == null) return null

            return RoutablePointDAO(
                point = routablePoint.point,
                name = routablePoint.name
            )
        }
    }
}
