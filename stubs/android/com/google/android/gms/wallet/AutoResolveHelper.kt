// Stand-in for Google Pay's AutoResolveHelper (play-services-wallet, not served here). No payment
// sheet exists, so resolveTask opens nothing and delivers no result.
package com.google.android.gms.wallet

import android.app.Activity
import com.google.android.gms.tasks.Task

object AutoResolveHelper {
    const val RESULT_ERROR = 1

    @JvmStatic
    fun <T> resolveTask(task: Task<T>, activity: Activity, requestCode: Int) {}
}
