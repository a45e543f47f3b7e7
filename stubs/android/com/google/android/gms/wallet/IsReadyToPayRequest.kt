// Stand-in for Google Pay's IsReadyToPayRequest (play-services-wallet, not served here).
package com.google.android.gms.wallet

class IsReadyToPayRequest private constructor(val json: String) {
    companion object {
        @JvmStatic
        fun fromJson(json: String) = IsReadyToPayRequest(json)
    }
}
