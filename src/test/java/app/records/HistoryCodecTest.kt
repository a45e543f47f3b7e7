/*
 * Tests PlaceRecordCodec, which turns a list of Place records into bytes of JSON with a version
 * and a records array, and reads them back. One test round-trips a fully filled Place and a Place
 * whose optional fields are all null. Others check that an unsupported version throws
 * IllegalStateException, and that with skipInvalid true bad records are dropped and bad photos
 * removed while the rest survive. With skipInvalid false, a record missing its name throws
 * instead.
 */
package app.records

import address.SearchAddress
import com.mapbox.geojson.Point
import history.Place
import history.PlaceRecordCodec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import result.ImageInfo
import result.OpenHours
import result.ParkingData
import result.SearchResultMetadata
import routing.RoutablePoint

class HistoryCodecTest {
    private val codec = PlaceRecordCodec()

    /**
     * skipInvalid defaults to true, the lenient mode that most tests use.
     */
    private fun decode(json: String, skipInvalid: Boolean = true) = codec.deserialize(json.toByteArray(), skipInvalid)

    @Test
    fun placesSurviveARoundTrip() {
        val point = Point.fromLngLat(-80.8426, 35.2274)
        val full = Place(
            "100 North Tryon Street", point,
            SearchAddress(houseNumber = "100", street = "North Tryon Street", place = "Charlotte"),
            listOf(RoutablePoint(point, "Entrance")),
            SearchResultMetadata(
                hashMapOf("wheelchair" to "yes"), 12, "+1 704 555 0100", null, 4.5, null,
                listOf(ImageInfo("https://example.org/a.png", 64, 48)), null, OpenHours.ALWAYS_OPEN, ParkingData(40, 2), null
            )
        )
        val bare = Place("Somewhere", null, null, null, null)

        // Equality after serialize and deserialize covers both the filled and the all-null
        // optional fields.
        assertEquals(listOf(full, bare), codec.deserialize(codec.serialize(listOf(full, bare))))
    }

    @Test(expected = IllegalStateException::class)
    fun anotherVersionIsRejected() {
        // A version field of 2 makes deserialize throw IllegalStateException.
        decode("""{"version":2,"records":[{"name":"A"}]}""")
    }

    @Test
    fun invalidRecordsAreSkippedAndInvalidPhotosDropped() {
        val json = """{"version":1,"records":[
            {"name":"No point name","routablePoints":[{"point":[1.0,2.0]}]},
            {"address":{"street":"Nameless"}},
            {"name":"Photos","metadata":{"primaryPhotos":[{"url":"u","width":1,"height":2},{"url":"v"}]}},
            {"name":"Closed","metadata":{"openHours":{"type":"SOMETIMES"}}}
        ]}"""

        // Of the four records, only "Photos" survives.
        val places = decode(json)

        assertEquals(listOf("Photos"), places.map { it.name })
        // The second photo has no width or height, so it is dropped and only the complete one is
        // kept.
        assertEquals(listOf(ImageInfo("u", 1, 2)), places[0].metadata!!.primaryPhotos)
        // Photos has no openHours field, so it decodes as null.
        assertNull(places[0].metadata!!.openHours)
    }

    @Test(expected = NullPointerException::class)
    fun invalidRecordsFailWhenNotSkipped() {
        // With skipping off, a record without a name throws NullPointerException instead of being
        // dropped.
        decode("""{"version":1,"records":[{"address":{}}]}""", skipInvalid = false)
    }
}
