package app.wallet

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import payment.PaymentItem

/** The funding source chosen for a wallet being edited, shared across the activity's screens. */
class SharedEditWalletViewModel : ViewModel() {
    var selectedPaymentMethod: PaymentItem? = null
        private set
    val paymentMethodChanged = MutableLiveData<Boolean>()

    fun selectPaymentMethod(item: PaymentItem?) {
        selectedPaymentMethod = item
    }

    fun setPaymentMethodChanged(changed: Boolean) {
        paymentMethodChanged.value = changed
    }
}
