/*
 * Relays an SMS that the SMS Retriever API has read to the rest of the app. onReceive ignores any
 * other action, checks the status extra and, only on success, sends the message text as a local
 * broadcast with its own action and extra.
 */
package io.parking.core.ui.scenes.login.multifactor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

class SmsCodeBroadcastReceiver : BroadcastReceiver() {

  companion object {
    const val INTENT_EXTRA_SMS_MESSAGE = "INTENT_EXTRA_SMS_MESSAGE"
    const val INTENT_ACTION_SMS_AUTOFILL = "INTENT_ACTION_SMS_AUTOFILL"
  }

  override fun onReceive(context: Context?, intent: Intent) {
    // The context is required later to get the LocalBroadcastManager, so a null context stops
    // processing just as a foreign action does.
    if (context == null || intent.action != SmsRetriever.SMS_RETRIEVED_ACTION) return

    intent.extras?.let {
      val status = it.get(SmsRetriever.EXTRA_STATUS) as Status
      if (status.statusCode == CommonStatusCodes.SUCCESS) {
        val message = it.get(SmsRetriever.EXTRA_SMS_MESSAGE) as String

        // Forward the retrieved SMS text to in-app listeners
        Intent().let { autofillIntent ->
          autofillIntent.action = INTENT_ACTION_SMS_AUTOFILL
          autofillIntent.putExtra(INTENT_EXTRA_SMS_MESSAGE, message)
          // A local broadcast reaches only receivers in this app that registered for
          // INTENT_ACTION_SMS_AUTOFILL.
          LocalBroadcastManager.getInstance(context).sendBroadcast(autofillIntent)
        }
      }
    }
  }
}
