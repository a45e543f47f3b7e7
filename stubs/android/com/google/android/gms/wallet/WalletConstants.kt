// Stand-in for Google Pay's WalletConstants (play-services-wallet, not served here).
package com.google.android.gms.wallet

object WalletConstants {
    const val ENVIRONMENT_PRODUCTION = 1
    const val ENVIRONMENT_TEST = 3
}
