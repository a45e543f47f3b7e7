package ratepicker

import io.parking.core.data.rate.Rate
import ratecalculator.Increment
import ratecalculator.PickerRate

/** The rate as the picker steps through it; a rate without increments cannot be picked from and throws. */
fun Rate.toPickerRate(): PickerRate {
    val pickerShortcuts = shortcuts.orEmpty().map { it.toPickerShortcut() }
    var previous = 0L
    val pickerIncrements = increments!!.rates.map { rate ->
        Increment(
            amount = rate.increment - previous,
            minutes = rate.increment,
            fee = rate.fees.parkingFee,
            shortcuts = pickerShortcuts.filter { it.duration == rate.increment },
            isAvailable = true
        ).also { previous = rate.increment }
    }
    return PickerRate(pickerIncrements, pickerShortcuts)
}

fun Rate.Shortcut.toPickerShortcut(): PickerRate.Shortcut = PickerRate.Shortcut(name, duration, parkingFee)
