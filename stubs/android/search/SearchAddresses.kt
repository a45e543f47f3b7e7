// Part of the Mapbox Search SDK stand-in: the small address list that the stand-in search engine searches instead of
// the Mapbox geocoding service (not served). Addresses around the map's starting camera.
package search

import address.SearchAddress
import com.mapbox.geojson.Point
import results.SearchResult

internal object SearchAddresses {
    private fun charlotte(houseNumber: String, street: String, postcode: String, lng: Double, lat: Double) =
        SearchResult(
            name = "$houseNumber $street",
            address = SearchAddress(
                houseNumber = houseNumber, street = street, postcode = postcode, place = "Charlotte",
                region = "North Carolina", country = "United States"
            ),
            point = Point.fromLngLat(lng, lat)
        )

    val all = listOf(
        charlotte("100", "North Tryon Street", "28202", -80.8426, 35.2274),
        charlotte("600", "South Tryon Street", "28202", -80.8478, 35.2247),
        charlotte("400", "South Tryon Street", "28285", -80.8455, 35.2261),
        charlotte("200", "East Trade Street", "28202", -80.8408, 35.2267),
        charlotte("501", "East Trade Street", "28202", -80.8389, 35.2229),
        charlotte("300", "South Church Street", "28202", -80.8466, 35.2287),
        charlotte("101", "South College Street", "28202", -80.8431, 35.2252),
        charlotte("1000", "Central Avenue", "28204", -80.8238, 35.2190),
        charlotte("2000", "South Boulevard", "28203", -80.8620, 35.2060),
        charlotte("800", "West Morehead Street", "28208", -80.8610, 35.2230)
    )
}
