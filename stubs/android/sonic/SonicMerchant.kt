// Stand-in for the Mastercard Sonic SDK's merchant description (not served by any registry).
package sonic

/**
 * Made only through Builder; unset fields stay empty strings, a null merchant id and no category
 * codes.
 */
class SonicMerchant private constructor(
    val name: String,
    val merchantId: String?,
    val categoryCodes: Array<String>,
    val country: String,
    val description: String
) {
    class Builder {
        private var name = ""
        private var merchantId: String? = null
        private var categoryCodes = emptyArray<String>()
        private var country = ""
        private var description = ""

        fun setName(name: String) = apply { this.name = name }
        fun setMerchantId(merchantId: String?) = apply { this.merchantId = merchantId }
        fun setCategoryCodes(categoryCodes: Array<String>) = apply { this.categoryCodes = categoryCodes }
        fun setCountry(country: String) = apply { this.country = country }
        fun setDescription(description: String) = apply { this.description = description }
        fun build() = SonicMerchant(name, merchantId, categoryCodes, country, description)
    }
}
