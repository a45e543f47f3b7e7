// Stand-in for the Mapbox Search SDK's SearchResultMetadata (not served; imported here as
// result.SearchResultMetadata). Its free-form entries are read as metadata.data.
package result

/**
 * Holds a search result's details; the second constructor wraps a plain HashMap in Metadata, read
 * as metadata.data.
 */
data class SearchResultMetadata(
    val metadata: Metadata,
    val reviewCount: Int?,
    val phone: String?,
    val website: String?,
    val averageRating: Double?,
    val description: String?,
    val primaryPhotos: List<ImageInfo>?,
    val otherPhotos: List<ImageInfo>?,
    val openHours: OpenHours?,
    val parking: ParkingData?,
    val cpsJson: String?
) {
    constructor(
        metadata: HashMap<String, String>,
        reviewCount: Int?,
        phone: String?,
        website: String?,
        averageRating: Double?,
        description: String?,
        primaryPhotos: List<ImageInfo>?,
        otherPhotos: List<ImageInfo>?,
        openHours: OpenHours?,
        parking: ParkingData?,
        cpsJson: String?
    ) : this(
        Metadata(metadata), reviewCount, phone, website, averageRating, description, primaryPhotos, otherPhotos,
        openHours, parking, cpsJson
    )

    data class Metadata(val data: HashMap<String, String>)
}
