// Stand-in for Google Pay's PaymentsClient (com.google.android.gms:play-services-wallet, not served
// here). Billing: it answers that the user is not ready to pay; only a test may change that.
package com.google.android.gms.wallet

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class PaymentsClient internal constructor() {
    fun isReadyToPay(request: IsReadyToPayRequest): Task<Boolean> = Tasks.forResult(readyToPay)

    fun loadPaymentData(request: PaymentDataRequest): Task<PaymentData> =
        Tasks.forException(ApiException(Status.RESULT_CANCELED))

    companion object {
        /** What isReadyToPay answers: false. */
        @JvmStatic
        var readyToPay = false
    }
}
