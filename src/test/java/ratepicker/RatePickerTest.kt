/*
 * Builds a RatePicker on a rate with three increments and records every listener callback as text.
 * It then steps through the increments and applies a shortcut.
 */
package ratepicker

import io.parking.core.data.rate.Rate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.threeten.bp.OffsetDateTime
import rates.RateMapper

@RunWith(RobolectricTestRunner::class)
class RatePickerTest {
    /**
     * The increments are given as 90, 30 and 60 minutes, each with a fee of minutes/30, so 90
     * costs 3, 30 costs 1 and 60 costs 2.
     */
    private val rate = Rate(
        101, OffsetDateTime.now(), "America/New_York", "USD", true, false, null,
        Rate.Increments(listOf(90L, 30L, 60L).map { Rate.RateIncrement(it, Rate.Fees(it / 30f)) }), null
    )
    /**
     * Declared before picker, so the list already exists if setRateState calls the listener.
     */
    private val heard = mutableListOf<String>()
    private val picker = RatePicker(RuntimeEnvironment.getApplication()).apply {
        setListener(object : RatePicker.Listener {
            override fun onShortcut(shortcut: RateOption.Shortcut) {}
            override fun onIncrementChanged(increment: IncrementAndFee) { heard += "changed ${increment.minutes}" }
            override fun onMinReached(increment: IncrementAndFee) { heard += "min ${increment.minutes}" }
            override fun onMaxReached(increment: IncrementAndFee) { heard += "max ${increment.minutes}" }
            override fun onReset() {}
        })
        setRateState(RateState(RateMapper.toPickerRates(rate), null))
    }

    @Test
    fun stepsThroughTheIncrementsInOrderAndStopsAtEitherEnd() {
        picker.decrement()
        picker.increment()
        picker.increment()
        picker.increment()
        // The steps come out sorted as 30, 60, 90 even though they were given out of order. At
        // either end the picker reports min or max instead of a change.
        assertEquals(listOf("changed 30", "min 30", "changed 60", "changed 90", "max 90"), heard)
        assertEquals(IncrementAndFee(90, 3f), picker.selected())
    }

    @Test
    fun aShortcutSelectsTheLongestIncrementWithinIt() {
        // A 75-minute shortcut lands on 60, the longest increment that is not above 75.
        picker.selectShortcut(RateOption.Shortcut("1h", 75, 2.5f))
        assertEquals(60L, picker.selected()!!.minutes)
    }
}
