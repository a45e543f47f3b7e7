/*
 * Checks that an Event hands out its content once and then null, while peekContent keeps returning
 * it.
 */
package common

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class EventTest {

    @Test
    fun contentIsHandedOutOnceWhilePeekingAlwaysSeesIt() {
        val event = Event(7L)
        assertEquals(7L, event.content)
        assertNull(event.content)
        assertEquals(7L, event.peekContent())
    }
}
