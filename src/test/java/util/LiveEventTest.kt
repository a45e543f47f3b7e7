/*
 * Checks that LiveEvent hands each value to an observer only once. This holds when the owner's
 * lifecycle goes inactive and back to active, and when the observer is removed and added again.
 */
package util

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.Observer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveEventTest {

    private val owner = object : LifecycleOwner {
        val registry = LifecycleRegistry(this)
        override fun getLifecycle(): Lifecycle = registry
    }

    @Test
    fun eachValueIsDeliveredOnceAndNotAgainToAnObserverThatComesBack() {
        // RESUMED makes the observer active, so a value set afterwards is delivered at once.
        owner.registry.currentState = Lifecycle.State.RESUMED
        val received = mutableListOf<Boolean>()
        val observer = Observer<Boolean> { received += it }
        val events = LiveEvent<Boolean>()

        events.observe(owner, observer)
        events.value = true
        // Going to CREATED and back makes the observer inactive and then active again, with no new
        // value set.
        owner.registry.currentState = Lifecycle.State.CREATED
        owner.registry.currentState = Lifecycle.State.RESUMED
        // Removing the observer and adding it back does not replay true either.
        events.removeObserver(observer)
        events.observe(owner, observer)
        assertEquals(listOf(true), received)

        events.value = false
        assertEquals(listOf(true, false), received)
    }
}
