// Stand-in for Google Pay's PaymentData (play-services-wallet, not served here): the result the
// payment sheet puts in its activity result, as JSON.
package com.google.android.gms.wallet

import android.content.Intent

class PaymentData private constructor(private val json: String) {
    fun toJson() = json

    companion object {
        private const val EXTRA = "com.google.android.gms.wallet.PaymentData"

        @JvmStatic
        fun getFromIntent(intent: Intent?): PaymentData? = intent?.getStringExtra(EXTRA)?.let { PaymentData(it) }
    }
}
