/*
 * Supplies the checkout's payment list. The zone follows zoneId through switchMap, so setting a
 * new id replaces the zone stream with that zone's repository result. The user, the wallets and
 * the cards each make a new repository call every time they are asked for.
 */
package app.checkout

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import io.parking.core.data.Resource
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletRepository
import io.parking.core.data.zone.Zone
import io.parking.core.data.zone.ZoneRepository
import javax.inject.Inject

/** The checkout's payment list: the quote's zone, the user (for the PayPal link), the cards and wallets. */
class PaymentListViewModel @Inject constructor(
    private val zoneRepository: ZoneRepository,
    private val userRepository: UserRepository,
    private val walletRepository: WalletRepository,
    private val cardRepository: CardRepository
) : ViewModel() {
    private val zoneId = MutableLiveData<Long>()
    private val zone = Transformations.switchMap(zoneId) { zoneRepository.getZoneById(it) }

    fun setZoneId(id: Long) {
        // The id is set only when it changes, so setting the same id again does not make switchMap
        // start a second load of that zone.
        if (zoneId.value != id) zoneId.value = id
    }

    fun getZone(): LiveData<Resource<Zone>> = zone

    /** The user, loaded from the server each time. */
    fun getUser(force: Boolean): LiveData<Resource<User>> = userRepository.load()

    /**
     * It passes true to the wallet repository on every call.
     */
    fun getWallets(): LiveData<Resource<List<Wallet>>> = walletRepository.getWallets(true)

    fun getCards(): LiveData<Resource<List<Card>>> = cardRepository.getCards()
}
