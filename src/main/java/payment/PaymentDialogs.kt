package payment

import androidx.appcompat.app.AlertDialog
import app.payment.ui.BasePaymentController
import com.passportparking.mobile.parkomaha.R

/** Dialogs of the checkout screens. */
object PaymentDialogs {
    /** Asks the user to agree to the fee [formattedFee]; [onConfirm] runs when they do. */
    fun showConfirmDialog(controller: BasePaymentController, formattedFee: String, onConfirm: () -> Unit) {
        val activity = controller.activity ?: return
        AlertDialog.Builder(activity)
            .setMessage(activity.getString(R.string.wallet_fee_confirm_message, formattedFee))
            .setPositiveButton(R.string.confirm) { _, _ -> onConfirm() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
