/*
 * Checks that ExpirationEditText reformats text as it is set. Two digits stay as they are, longer
 * input gets a slash after the month and is cut at four digits, and a slash typed in the wrong
 * place is dropped.
 */
package io.parking.core.ui.widgets.payment

import androidx.appcompat.view.ContextThemeWrapper
import org.robolectric.RuntimeEnvironment
import com.passportparking.mobile.parkomaha.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExpirationEditTextTest {

    private val field = ExpirationEditText(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))

    @Test
    fun typedDigitsGetTheSlashAfterTheMonthAndStopAtFourDigits() {
        field.setText("12")
        assertEquals("12", field.text.toString())
        // "12255" has five digits, so the fifth is dropped and the result is "12/25".
        field.setText("12255")
        assertEquals("12/25", field.text.toString())
        field.setText("1/2")
        assertEquals("12", field.text.toString())
    }
}
