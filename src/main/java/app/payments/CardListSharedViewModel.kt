package app.payments

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** Tells the payment-method list, scoped to the activity, that its cards changed. */
class CardListSharedViewModel : ViewModel() {
    val reloadRequested = MutableLiveData<Boolean>()
}
