/*
 * Backs the card screen. An id given to setCardId drives card through a switchMap into
 * CardRepository, and updateCard reads that loaded card to find which id to update. addCard passes
 * the repository result through while toggling loading, and getAuthAccountKey fetches a PCI token
 * in a coroutine, reporting its account key or its error code.
 */
package app.card

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.parking.core.data.AbsentLiveData
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.auth.PCIToken
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.user.UserRepository
import kotlinx.coroutines.launch
import settings.ActivityContextHelper
import settings.SettingsRepository
import timber.log.Timber
import util.LiveEvent
import javax.inject.Inject

class CardViewModel @Inject constructor(
    private val cardRepository: CardRepository,
    val settingsRepository: SettingsRepository,
    private val preferences: ActivityContextHelper,
    private val userRepository: UserRepository
) : ViewModel() {
    var processing = false
        private set
    /** An existing card is being edited; false while a new card is added. */
    var editing = true

    var selectedCard = MutableLiveData<Card>()
        private set
    val errorCode = MutableLiveData<Int>()
    /** Each key fetched, delivered only to observers registered before it arrives. */
    val accountKey = LiveEvent<String?>()

    private val cardId = MutableLiveData<Long>()
    /**
     * Each posted id starts a new repository query, and a null id yields an empty source instead.
     * Like any switchMap, it only loads while something observes card.
     */
    val card: LiveData<Resource<Card?>> = Transformations.switchMap(cardId) { id: Long? ->
        if (id == null) {
            AbsentLiveData.create()
        } else {
            cardRepository.getCardById(id)
        }
    }

    val loading: MutableLiveData<Boolean> = MutableLiveData<Boolean>().apply {
        postValue(false)
    }

    fun deleteCard(cardId: Long): LiveData<Resource<Card>> {
        return cardRepository.delete(cardId)
    }

    /**
     * On failure only errorCode is posted and accountKey is left untouched. On success accountKey
     * can still receive null when the token carries no data.
     */
    fun getAuthAccountKey() = viewModelScope.launch {
        val token: Resource<PCIToken?> = userRepository.getPCITokenAsync()
        if (token.error != null) {
            Timber.e(token.error.toString() + token.message)
            errorCode.postValue(token.error.errorCode)
            return@launch
        }
        accountKey.postValue(token.data?.accountKey)
    }

    fun setCardId(id: Long) {
        // postValue delivers the id asynchronously, so card has not switched to it yet when this
        // returns.
        this.cardId.postValue(id)
    }

    fun addCard(
        cardNumber: String,
        cvc: Int?,
        expMonth: Int,
        expYear: Int,
        firstName: String?,
        lastName: String?,
        postalCode: String?
    ): LiveData<Resource<Card>> {
        return Transformations.map(
            cardRepository.addNew(
                cardNumber,
                cvc,
                expMonth,
                expYear,
                firstName,
                lastName,
                preferences.cardPreference(),
                postalCode
            )
        ) { resource ->
            when (resource.status) {
                // This runs once per repository emission, and only while the returned LiveData is
                // observed. LOADING sets loading to true, and any other status sets it back to
                // false.
                Status.LOADING -> loading.postValue(true)
                else -> loading.postValue(false)
            }
            resource
        }
    }

    fun updateCard(
        expMonth: Int?,
        expYear: Int?,
        firstName: String?,
        lastName: String?
    ): LiveData<Resource<Card?>> {
        // card.value holds data only after card has been observed and its load has finished. Until
        // then no update is sent and an empty LiveData comes back.
        return if (card.value?.data != null) {
            val cardId = card.value!!.data!!.id
            cardRepository.update(cardId, expMonth, expYear, firstName, lastName)
        } else {
            AbsentLiveData.create()
        }
    }
}
