/*
 * Stores a SearchResultMetadata as a Gson record and hands photos, opening hours and parking to
 * their own record types. fromSearchResultMetadata flattens the metadata wrapper to its plain
 * string map, and createData rebuilds the object while dropping invalid photos. isValid checks
 * only the nested hours and parking records, so bad photo records are filtered out rather than
 * rejecting the whole record.
 */
package app.records

import com.google.gson.annotations.SerializedName
import result.SearchResultMetadata

internal data class SearchResultMetadataDAO(
    @SerializedName("metadata")
    private val metadata: HashMap<String, String>? = null,
    @SerializedName("reviewCount")
    private val reviewCount: Int? = null,
    @SerializedName("phone")
    private val phone: String? = null,
    @SerializedName("website")
    private val website: String? = null,
    @SerializedName("averageRating")
    private val averageRating: Double? = null,
    @SerializedName("description")
    private val description: String? = null,
    @SerializedName("primaryPhotos")
    private val primaryPhotos: List<PhotoDAO>? = null,
    @SerializedName("otherPhotos")
    private val otherPhotos: List<PhotoDAO>? = null,
    @SerializedName("openHours")
    private val openHours: OpenHoursDAO? = null,
    @SerializedName("parking")
    private val parking: ParkingDAO? = null,
    @SerializedName("cpsJson")
    private val cpsJson: String? = null
) : DataRecord<SearchResultMetadata?> {

    companion object {
        /**
         * Photo lists map element by element, so a null list stays null and an empty list stays
         * empty, which matters for the null check in createData.
         */
        fun fromSearchResultMetadata(searchResultMetadata: SearchResultMetadata?): SearchResultMetadataDAO? {
            if (searchResultMetadata == null) return null

            return SearchResultMetadataDAO(
                metadata = searchResultMetadata.metadata.data,
                reviewCount = searchResultMetadata.reviewCount,
                phone = searchResultMetadata.phone,
                website = searchResultMetadata.website,
                averageRating = searchResultMetadata.averageRating,
                description = searchResultMetadata.description,
                primaryPhotos = searchResultMetadata.primaryPhotos?.map { PhotoDAO.fromPhoto(it) },
                otherPhotos = searchResultMetadata.otherPhotos?.map { PhotoDAO.fromPhoto(it) },
                openHours = OpenHoursDAO.fromOpenHours(searchResultMetadata.openHours),
                parking = ParkingDAO.fromParking(searchResultMetadata.parking),
                cpsJson = searchResultMetadata.cpsJson
            )
        }
    }

    // Yields null when neither the metadata map nor any photo list was stored
    override fun createData(): SearchResultMetadata? {
        // These locals shadow the fields. Invalid photos are dropped, so a stored list holding
        // only invalid photos becomes an empty list, not null. Example: metadata null,
        // primaryPhotos [invalid] and otherPhotos null give an empty primary list and a non-null
        // result.
        val primaryPhotos = primaryPhotos?.filter { it.isValid() }?.map { it.createData() }
        val otherPhotos = otherPhotos?.filter { it.isValid() }?.map { it.createData() }
        if (metadata == null && primaryPhotos == null && otherPhotos == null) return null

        return SearchResultMetadata(
            metadata = metadata ?: HashMap(),
            reviewCount = reviewCount,
            phone = phone,
            website = website,
            averageRating = averageRating,
            description = description,
            primaryPhotos = primaryPhotos,
            otherPhotos = otherPhotos,
            openHours = openHours?.createData(),
            parking = parking?.createData(),
            cpsJson = cpsJson
        )
    }

    /**
     * Nested hours and parking must be valid or absent, because createData calls their createData
     * without further checks.
     */
    override fun isValid() = (openHours == null || openHours.isValid()) && (parking == null || parking.isValid())
}
