// Stand-in for Google Pay's Wallet entry point (play-services-wallet, not served here).
package com.google.android.gms.wallet

import android.app.Activity

object Wallet {
    @JvmStatic
    fun getPaymentsClient(activity: Activity, options: WalletOptions) = PaymentsClient()

    class WalletOptions private constructor(val environment: Int) {
        class Builder {
            private var environment = WalletConstants.ENVIRONMENT_TEST

            fun setEnvironment(environment: Int) = apply { this.environment = environment }

            fun build() = WalletOptions(environment)
        }
    }
}
