package app.checkout

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.parking.core.data.payments.cards.Card
import javax.inject.Inject

/** The payment chosen across the payment screens, scoped to the activity. */
class PaymentSharedViewModel @Inject constructor() : ViewModel() {
    // area: cards and wallet
    private val card = MutableLiveData<Card>()
    private val cardSaved = MutableLiveData<Boolean>()

    val selectedCard: LiveData<Card> get() = card

    fun selectCard(value: Card) {
        card.value = value
    }

    /** A card form opened from a payment list has saved its card. */
    fun notifyCardSaved(saved: Boolean) {
        cardSaved.value = saved
    }
}
