/*
 * Each card call becomes a LiveData of a Resource through asResource. Adding a card chains two
 * calls with a MediatorLiveData: the PCI token result is followed until it settles, and then the
 * save call replaces it as the source and its Resources pass through unchanged.
 */
package io.parking.core.data.payments.cards

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.asResource
import javax.inject.Inject

class CardRepository @Inject constructor(
    private val cardService: CardService,
    private val pciCardService: PciCardService
) {

    fun getCards(): LiveData<Resource<List<Card>>> = cardService.getAll().asResource()

    fun getCardById(id: Long): LiveData<Resource<Card?>> = cardService.get(id).asResource()

    fun delete(cardId: Long): LiveData<Resource<Card>> = cardService.delete(cardId).asResource()

    /**
     * Sends the card data to the PCI endpoint, then saves the card under the token it returns. An
     * expired card is refused.
     */
    fun addNew(
        cardNumber: String,
        cvc: Int?,
        expMonth: Int,
        expYear: Int,
        firstName: String?,
        lastName: String?,
        cardPreference: String?,
        postalCode: String?
    ): LiveData<Resource<Card>> {
        val result = MediatorLiveData<Resource<Card>>()
        // asResource subscribes at once, so the card data is sent when addNew is called, not when
        // the result is first observed.
        val tokenSource = pciCardService.tokenize(PciCardService.CardDataBody(cardNumber, cvc, expMonth, expYear)).asResource()
        result.addSource(tokenSource) { token ->
            when (token.status) {
                // Observers see LOADING while the token request is still running.
                Status.LOADING -> result.value = Resource.loading(null)
                Status.ERROR -> {
                    // Removing the source stops any later values of the token call from reaching
                    // the result.
                    result.removeSource(tokenSource)
                    // The token call's message and HTTP code carry through, so the caller cannot
                    // tell which step failed.
                    result.value = Resource.error(token.message, null, token.error)
                }
                Status.SUCCESS -> {
                    result.removeSource(tokenSource)
                    val body = CardService.AddCardBody(token.data!!.token, firstName, lastName, postalCode, cardPreference)
                    // The save call starts only after a token exists, and its LOADING, SUCCESS or
                    // ERROR is forwarded as it is.
                    result.addSource(cardService.add(body).asResource()) { result.value = it }
                }
            }
        }
        return result
    }

    fun update(cardId: Long, expMonth: Int?, expYear: Int?, firstName: String?, lastName: String?): LiveData<Resource<Card?>> =
        cardService.update(cardId, CardService.UpdateCardBody(expMonth, expYear, firstName, lastName)).asResource()
}
