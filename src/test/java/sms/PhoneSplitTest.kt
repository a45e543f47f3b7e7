package sms

import org.junit.Assert.assertEquals
import org.junit.Test

/** A stored number splits into the country it belongs to and its national part. */
class PhoneSplitTest {
    @Test
    fun splitsByCountry() {
        assertEquals("GB" to "7400123456", SmsPreferencesViewModel.splitPhone("+447400123456"))
        assertEquals("US" to "2015550123", SmsPreferencesViewModel.splitPhone("(201) 555-0123"))
        assertEquals(null to "", SmsPreferencesViewModel.splitPhone(null))
        assertEquals(null to "call me", SmsPreferencesViewModel.splitPhone("call me"))
    }
}
