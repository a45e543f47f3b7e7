/*
 * Checks PhoneNumberEditText's country binding and its number callbacks. Setting iso updates the
 * bound labels with the calling code and the upper-cased country. On an empty field, the two
 * callbacks together give back one empty string. Once "(402) 555-1234" is typed under US, the
 * formatting is stripped and the callbacks give the number with or without the country code.
 */
package io.parking.core.ui.widgets

import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import com.passportparking.mobile.parkomaha.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PhoneNumberEditTextTest {

    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
    private val field = PhoneNumberEditText(context)

    @Test
    fun theNumberIsGivenWithTheCountrysCallingCodeAndOnlyWhenTyped() {
        val phoneLabel = TextView(context)
        val countryLabel = TextView(context)
        field.bindCountryCode(phoneLabel, countryLabel)
        field.iso = "gb"
        assertEquals("+44", phoneLabel.text.toString())
        assertEquals("GB", countryLabel.text.toString())

        val given = mutableListOf<String>()
        field.withPhoneWithCode { given += it }
        field.fetchPhoneNumber { given += it }
        assertEquals(listOf(""), given)

        field.setIso("US")
        field.setText("(402) 555-1234")
        given.clear()
        // withPhoneWithCode gives the number without the field's prefix, so prePreFix is prepended
        // here to get the full "+14025551234".
        field.withPhoneWithCode { given += field.prePreFix + it }
        field.withNationalPhone { given += it }
        field.fetchPhoneNumber { given += it }
        assertEquals(listOf("+14025551234", "4025551234", "+14025551234"), given)
    }
}
