// Part of the Mapbox Search SDK stand-in (not served): the history file's codec, built on the app's versioned record
// codec and its records (app.records), as the SDK's history is.
package history

import app.records.DataRecord
import app.records.RoutablePointDAO
import app.records.SearchAddressDAO
import app.records.SearchResultMetadataDAO
import app.records.VersionedRecordCodec
import com.google.gson.annotations.SerializedName
import com.mapbox.geojson.Point

internal class PlaceRecordCodec : VersionedRecordCodec<Place, PlaceRecordCodec.PlaceDAO, PlaceRecordCodec.Records>() {

    override fun getVersion() = VERSION

    override fun parseRecords(json: String): Records = gson.fromJson(json, Records::class.java)

    override fun toRecords(records: List<Place>) = Records(VERSION, records.map { PlaceDAO.fromPlace(it) })

    data class Records(
        @SerializedName("version") private val recordsVersion: Int = 0,
        @SerializedName("records") private val places: List<PlaceDAO> = emptyList()
    ) : VersionedRecords<PlaceDAO> {
        override fun getVersion() = recordsVersion
        override fun getRecords() = places
    }

    data class PlaceDAO(
        @SerializedName("name") private val name: String? = null,
        @SerializedName("point") private val point: Point? = null,
        @SerializedName("address") private val address: SearchAddressDAO? = null,
        @SerializedName("routablePoints") private val routablePoints: List<RoutablePointDAO>? = null,
        @SerializedName("metadata") private val metadata: SearchResultMetadataDAO? = null
    ) : DataRecord<Place> {

        override fun createData() = Place(
            name = name!!,
            point = point,
            address = address?.createData(),
            routablePoints = routablePoints?.map { it.createData() },
            metadata = metadata?.createData()
        )

        override fun isValid() = name != null && (address == null || address.isValid()) &&
            routablePoints.orEmpty().all { it.isValid() } && (metadata == null || metadata.isValid())

        companion object {
            fun fromPlace(place: Place) = PlaceDAO(
                name = place.name,
                point = place.point,
                address = SearchAddressDAO.fromSearchAddress(place.address),
                routablePoints = place.routablePoints?.mapNotNull { RoutablePointDAO.fromRoutablePoint(it) },
                metadata = SearchResultMetadataDAO.fromSearchResultMetadata(place.metadata)
            )
        }
    }

    private companion object {
        const val VERSION = 1
    }
}
