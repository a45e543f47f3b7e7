/*
 * Checks how PagerActivity lays out its pages and handles back presses, with an account signed in
 * against a StandIn server on port 8089. The server's premium flag sets the page count: three
 * pages with the map, or two without it. start waits for the pager adapter to be set before
 * returning. Each test then moves between pages with showPage and back, checking the current index
 * and whether the activity finishes.
 */
package io.parking.core.ui.scenes.pager

import android.content.Context
import android.os.Looper
import android.view.View
import java.time.Duration
import io.parking.core.ui.scenes.pager.PagerActivity.PagerPage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StandIn
import testing.signedInAccount
import androidx.viewpager2.widget.ViewPager2
import com.passportparking.mobile.parkomaha.R

/** The main screen's pages and back handling, signed in, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class PagerActivityTest {
    private val standIn = StandIn()
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        standIn.start(8089)
        standIn.signedInAccount(context)
    }

    @After
    fun tearDown() = standIn.shutdown()

    private fun start(premium: Boolean): Pair<PagerActivity, ViewPager2> {
        // This must be set before the activity is built, because the pages depend on what the
        // activity loads from the server.
        standIn.details.premium = premium
        val activity = Robolectric.buildActivity(PagerActivity::class.java).setup().get()
        val pager = activity.findViewById<ViewPager2>(R.id.pager)
        // The adapter is set once loading completes, so the looper is idled and polled for up to
        // 10 seconds.
        val end = System.currentTimeMillis() + 10_000
        while (pager.adapter == null) {
            if (System.currentTimeMillis() > end) fail("timed out")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return activity to pager
    }

    @Suppress("DEPRECATION")
    private fun back(activity: PagerActivity) {
        // onBackPressed is deprecated, which is why the suppression is there. Idling afterwards
        // runs any back handling posted to the main looper.
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun threePagesWithTheMap() {
        val (activity, pager) = start(premium = true)
        assertEquals(3, pager.adapter!!.itemCount)
        // With the map, index 1 is the start page. Back from either side page returns to it, and
        // back on the start page finishes the activity.
        assertEquals(1, pager.currentItem)

        activity.showPage(PagerPage.ACCOUNT)
        assertEquals(2, pager.currentItem)
        back(activity)
        assertEquals(1, pager.currentItem)
        activity.showPage(PagerPage.FIND_PARKING)
        assertEquals(0, pager.currentItem)
        back(activity)
        assertEquals(1, pager.currentItem)
        assertFalse(activity.isFinishing)
        back(activity)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun twoPagesWithoutTheMap() {
        val (activity, pager) = start(premium = false)
        assertEquals(2, pager.adapter!!.itemCount)
        // Without the map, index 0 is the start page, and FIND_PARKING also maps to index 0.
        assertEquals(0, pager.currentItem)

        activity.showPage(PagerPage.ACCOUNT)
        assertEquals(1, pager.currentItem)
        // back closes a screen opened over the page first
        activity.findViewById<View>(R.id.accountVehicles).performClick()
        // Advancing the clock by 1 second lets the screen transition finish before its list view
        // is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNotNull(activity.findViewById(R.id.listContainer))
        back(activity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(activity.findViewById(R.id.listContainer))
        // The first back closes only the vehicles screen and leaves the pager on the same page.
        assertEquals(1, pager.currentItem)
        back(activity)
        assertEquals(0, pager.currentItem)
        activity.showPage(PagerPage.FIND_PARKING)
        assertEquals(0, pager.currentItem)
        back(activity)
        assertTrue(activity.isFinishing)
    }
}
