package rates

import io.parking.core.data.rate.Rate
import ratepicker.IncrementAndFee
import ratepicker.RateOption

/** Turns a zone's [Rate] into what the rate picker steps through. */
object RateMapper {
    fun toPickerShortcut(shortcut: Rate.Shortcut): RateOption.Shortcut =
        RateOption.Shortcut(shortcut.name, shortcut.duration, shortcut.parkingFee)

    /** The rate's increments, shortest first; a rate without increments has nothing to pick from. */
    fun toPickerRates(rate: Rate): List<IncrementAndFee> {
        val rates = rate.increments?.rates
        require(!rates.isNullOrEmpty()) { "rate ${rate.zoneId} has no increments" }
        return rates.map { IncrementAndFee(it.increment, it.fees.parkingFee) }.sortedBy { it.minutes }
    }
}
