/*
 * Tests Analytics.AbstractHandle through a subclass whose send records one line with the handle's
 * name, view flag, data, duration and user flag, so the assertions can check what the builder
 * chain collected.
 */
package ch.dorlavo.library.desktop.core.analytics

import java.time.Duration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AnalyticsTest {
    private class Handle : Analytics.AbstractHandle() {
        val sent = mutableListOf<String>()
        override fun send(withUserId: Boolean) {
            sent += "${getName()} view=${isView()} data=$data duration=$duration user=$withUserId"
        }
    }

    @Test
    fun handleCollectsWhatItSends() {
        val h = Handle()
        // addData with a lambda edits the map directly: "a" is removed, leaving only b=2. The
        // expected line shows that send() without an argument passes true for the user id.
        h.name("open").isView(true).addData("a", 1).addData(mapOf("b" to 2))
            .addData { it.remove("a") }.duration(Duration.ofSeconds(3)).send()
        assertEquals(listOf("open view=true data={b=2} duration=PT3S user=true"), h.sent)
    }

    @Test
    fun durationIsMeasuredFromCreationAndDataKeepsTheLastValue() {
        val h = Handle()
        // No name was set, so reading it throws.
        assertThrows(UninitializedPropertyAccessException::class.java) { h.getName() }
        Thread.sleep(30)
        // duration() with no argument is expected to measure from the handle's creation. Adding
        // null keeps the key, mapped to null.
        h.duration().addData("k", 1).addData("k", null)
        assertTrue(h.duration!! >= Duration.ofMillis(30), h.duration.toString())
        assertTrue(h.data.containsKey("k"))
        assertNull(h.data["k"])
    }
}
