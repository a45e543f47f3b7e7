// Stand-in for the Mapbox Search SDK's SearchAddress (not served; imported here as address.SearchAddress).
package address

data class SearchAddress(
    val houseNumber: String? = null,
    val street: String? = null,
    val neighborhood: String? = null,
    val locality: String? = null,
    val postcode: String? = null,
    val place: String? = null,
    val district: String? = null,
    val region: String? = null,
    val country: String? = null
)
