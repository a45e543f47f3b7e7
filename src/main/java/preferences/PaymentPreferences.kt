package preferences

import android.content.SharedPreferences

/** Payment choices kept between checkouts. */
class PaymentPreferences(private val preferences: SharedPreferences) {
    /** The last checkout was paid from a wallet. */
    var isWalletSelected: Boolean
        get() = preferences.getBoolean("isWalletSelected", false)
        set(value) = preferences.edit().putBoolean("isWalletSelected", value).apply()
}
