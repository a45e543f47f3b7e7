/*
 * Starts ControllerActivity through its whole Robolectric lifecycle, then checks two things: the
 * application has built its component, and the root of the router's backstack is a SplashFragment.
 */
package io.parking.core.ui.activities.controller

import io.parking.core.ParkingApplication
import io.parking.core.ui.scenes.splash.SplashFragment
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ControllerActivityTest {

    @Test
    fun launchStartsAtTheSplash() {
        val activity = Robolectric.buildActivity(ControllerActivity::class.java).setup().get()

        assertNotNull((activity.application as ParkingApplication).component)
        assertTrue(activity.router.backstack.first().controller() is SplashFragment)
    }
}
