/*
 * A Gson adapter that stores a Point as a two-number array. read mirrors write, so the first
 * number is the longitude and the second the latitude.
 */
package app.records

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.mapbox.geojson.Point

/**
 * Writes a Point as its GeoJSON coordinates, [longitude, latitude].
 */
class PointTypeAdapter : TypeAdapter<Point>() {
    override fun write(out: JsonWriter, value: Point) {
        out.beginArray().value(value.longitude()).value(value.latitude()).endArray()
    }

    override fun read(reader: JsonReader): Point {
        reader.beginArray()
        // Kotlin evaluates arguments left to right, so the first nextDouble is the longitude. If a
        // third number were present, endArray would throw.
        val point = Point.fromLngLat(reader.nextDouble(), reader.nextDouble())
        reader.endArray()
        return point
    }
}
