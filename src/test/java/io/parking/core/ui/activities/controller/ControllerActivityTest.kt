package io.parking.core.ui.activities.controller

import android.widget.TextView
import com.passportparking.mobile.parkomaha.R
import io.parking.core.ParkingApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ControllerActivityTest {

    @Test
    fun launchShowsTheFirstScreen() {
        val activity = Robolectric.buildActivity(ControllerActivity::class.java).setup().get()

        assertNotNull((activity.application as ParkingApplication).component)
        val name = activity.findViewById<TextView>(R.id.appName)
        assertEquals(activity.getString(R.string.app_name), name.text.toString())
    }
}
