/*
 * Copies the nine address components of a SearchAddress into a Gson record and back, field for
 * field. Every component is optional, so a record parsed from JSON with any subset of those keys
 * converts back without error.
 */
package app.records

import com.google.gson.annotations.SerializedName
import address.SearchAddress

internal data class SearchAddressDAO(
    @SerializedName("houseNumber") private val houseNumber: String? = null,
    @SerializedName("street") private val street: String? = null,
    @SerializedName("neighborhood") private val neighborhood: String? = null,
    @SerializedName("locality") private val locality: String? = null,
    @SerializedName("postcode") private val postcode: String? = null,
    @SerializedName("place") private val place: String? = null,
    @SerializedName("district") private val district: String? = null,
    @SerializedName("region") private val region: String? = null,
    @SerializedName("country") private val country: String? = null
) : DataRecord<SearchAddress> {

    companion object {
        /**
         * A null address yields a null record rather than a record with all nine fields null.
         */
        fun fromSearchAddress(searchAddress: SearchAddress?): SearchAddressDAO? {
            if (searchAddress == null) return null

            return SearchAddressDAO(
                houseNumber = searchAddress.houseNumber,
                street = searchAddress.street,
                neighborhood = searchAddress.neighborhood,
                locality = searchAddress.locality,
                postcode = searchAddress.postcode,
                place = searchAddress.place,
                district = searchAddress.district,
                region = searchAddress.region,
                country = searchAddress.country
            )
        }
    }

    /**
     * Missing keys stay null here and nothing is defaulted, so an empty JSON object becomes a
     * SearchAddress with every component null.
     */
    override fun createData() = SearchAddress(
        houseNumber = houseNumber,
        street = street,
        neighborhood = neighborhood,
        locality = locality,
        postcode = postcode,
        place = place,
        district = district,
        region = region,
        country = country
    )

    /**
     * Always valid because createData never dereferences a field, unlike RoutablePointDAO, whose
     * createData requires both of its fields.
     */
    override fun isValid() = true
}
