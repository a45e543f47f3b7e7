/*
 * A chained builder whose setters store the card networks, price, country and currency, and whose
 * build turns them into Google Pay request JSON. Both request types list the same card method.
 * Only the payment-data request carries transaction info, so price, country and currency matter
 * only before building that type.
 */
package googlepay

import android.app.Activity
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.gms.wallet.Wallet
import com.google.android.gms.wallet.WalletConstants
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the JSON of Google Pay's is-ready-to-pay and payment-data requests (API version 2) for
 * card payments.
 */
class PaymentDataRequestBuilder {
    /**
     * These are the default networks; build uppercases whatever list is set.
     */
    private var allowedCardNetworks = listOf("AMEX", "DISCOVER", "MASTERCARD", "VISA")
    private var totalPrice = ""
    private var countryCode = ""
    private var currencyCode = ""

    fun setAllowedCardNetworks(networks: List<String>) = apply { allowedCardNetworks = networks }

    fun setTotalPrice(price: String) = apply { totalPrice = price }

    fun setCountryCode(code: String) = apply { countryCode = code }

    fun setCurrencyCode(code: String) = apply { currencyCode = code }

    /**
     * Each call builds fresh JSON from the current fields, so the builder can be reused after
     * changing a setter.
     */
    fun build(type: RequestType): JSONObject? {
        val cardMethod = JSONObject()
            .put("type", "CARD")
            .put(
                "parameters", JSONObject()
                    .put("allowedAuthMethods", JSONArray(listOf("PAN_ONLY", "CRYPTOGRAM_3DS")))
                    .put("allowedCardNetworks", JSONArray(allowedCardNetworks.map { it.uppercase() }))
            )
        val request = JSONObject()
            .put("apiVersion", 2)
            .put("apiVersionMinor", 0)
            .put("allowedPaymentMethods", JSONArray().put(cardMethod))
        // A ReadyToPay request ends here. For PaymentData the total is marked FINAL, with the
        // price string sent as given.
        if (type == RequestType.PaymentData) {
            request.put(
                "transactionInfo", JSONObject()
                    .put("totalPrice", totalPrice)
                    .put("totalPriceStatus", "FINAL")
                    .put("countryCode", countryCode)
                    .put("currencyCode", currencyCode)
            )
        }
        return request
    }

    companion object {
        /**
         * Creates the activity's payments client, set to Google Pay's test environment.
         */
        fun createPaymentsClient(activity: Activity): PaymentsClient = Wallet.getPaymentsClient(
            activity,
            Wallet.WalletOptions.Builder().setEnvironment(WalletConstants.ENVIRONMENT_TEST).build()
        )
    }
}
