package addtime

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.passportparking.mobile.parkomaha.R
import details.DetailsRepository
import details.ParkingZoneDetails
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.rate.Rate
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionRepository
import org.threeten.bp.temporal.ChronoUnit
import javax.inject.Inject

/**
 * Adding time to a running session: the session, the rate for extending it, the duration and fee
 * chosen on the picker, and the quote for that time, which starts where the session ends.
 */
class AddTimeViewModel @Inject constructor(
    private val sessionRepository: SessionRepository,
    private val quoteRepository: QuoteRepository,
    private val detailsRepository: DetailsRepository
) : ViewModel() {
    private val session = MediatorLiveData<Session?>()
    private val rate = MutableLiveData<Resource<Rate>>()
    private val durationMinutes = MutableLiveData<Long>()
    private val price = MutableLiveData<Float>()
    private var paymentDetails: String? = null
    private var stagedQuote: Quote? = null

    fun loadSession(id: Long) {
        val source = sessionRepository.get(id)
        session.addSource(source) {
            if (it.status != Status.LOADING) {
                session.removeSource(source)
                session.value = it.data
            }
        }
    }

    fun session(): LiveData<Session?> = session

    fun zoneDetails(): LiveData<Resource<ParkingZoneDetails>> = detailsRepository.getDetails()

    fun setPaymentDetails(details: String?) {
        paymentDetails = details
    }

    /** The payment name the operator gives, else the app's own. */
    fun paymentMethodName(context: Context): String = paymentDetails ?: context.getString(R.string.add_time_payment_method)

    /** The rate for adding time to the session, from its end (one rate serves both pickers). */
    fun loadRate(sessionId: Long): LiveData<Resource<Rate>> = sessionRepository.getExtensionRate(sessionId)

    fun loadRateV3(sessionId: Long): LiveData<Resource<Rate>> = loadRate(sessionId)

    fun setRate(resource: Resource<Rate>) {
        rate.value = resource
    }

    fun rate(): LiveData<Resource<Rate>> = rate

    fun durationMinutes(): LiveData<Long> = durationMinutes

    fun setDurationMinutes(minutes: Long) {
        durationMinutes.value = minutes
    }

    fun price(): LiveData<Float> = price

    fun setParkingFee(fee: Float) {
        price.value = fee
    }

    /** The parking fee of the duration chosen. */
    fun durationFees(): LiveData<Float> = price

    fun selectShortcut(shortcut: Rate.Shortcut) {
        durationMinutes.value = shortcut.duration
        price.value = shortcut.parkingFee
    }

    /** The quote that expired at checkout: its duration is chosen again once the rate has reloaded. */
    fun updateStagedQuote(quote: Quote?) {
        stagedQuote = quote
    }

    /** After the rate is (re)loaded: an expired quote's duration is chosen again, at the new rate's fee. */
    fun refreshQuote() {
        val quote = stagedQuote ?: return
        stagedQuote = null
        val minutes = ChronoUnit.MINUTES.between(quote.startTime, quote.endTime)
        rate.value?.data?.increments?.rates?.firstOrNull { it.increment == minutes }?.let {
            setDurationMinutes(it.increment)
            setParkingFee(it.fees.parkingFee)
        }
    }

    /** A quote for the chosen duration from the session's end, for its zone, vehicle and space. */
    fun quote(): LiveData<Resource<Quote>> {
        val current = session.value ?: return MutableLiveData(Resource(Status.ERROR, error = Resource.Error(404)))
        return quoteRepository.requestQuote(
            startTime = current.endTime,
            parkTimeMinutes = durationMinutes.value ?: 0L,
            zoneId = current.zone.id,
            vehicleId = current.vehicle?.id,
            spaceId = current.space?.id
        )
    }
}
