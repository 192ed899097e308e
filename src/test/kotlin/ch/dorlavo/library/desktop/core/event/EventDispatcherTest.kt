/*
 * Tests EventDispatcher on a single-thread coroutine dispatcher shared by all tests. It covers
 * typed and catch-all subscriptions, unsubscribing, exact-class matching, delayed and debounced
 * publishing, and the console demo main. Delivery is asynchronous, so each test polls with
 * waitUntil for up to five seconds before asserting. Thread-safe lists hold the results because
 * handlers run on the executor thread.
 */
package ch.dorlavo.library.desktop.core.event

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class EventDispatcherTest {
    companion object {
        // one thread keeps publishes in order, so a later event arriving proves an earlier one was dropped
        private val single = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

        /**
         * Closes the executor once after all tests, because every test's dispatcher uses it.
         */
        @JvmStatic
        @AfterAll
        fun close() = single.close()
    }

    /**
     * Checks the condition once more after the deadline, so a result that arrives during the last
     * sleep still counts.
     */
    private fun waitUntil(cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 5000
        while (!cond() && System.currentTimeMillis() < end) Thread.sleep(10)
        return cond()
    }

    @Test
    fun consoleDemoPrintsWhatItsSubscriptionsReceive() {
        val out = ByteArrayOutputStream()
        val old = System.out
        // main prints to System.out, so its output is captured here, and the original stream is
        // restored even if main throws.
        System.setOut(PrintStream(out, true))
        try {
            main()
        } finally {
            System.setOut(old)
        }
        val lines = out.toString().lines().filter { it.isNotBlank() }
        // the String subscription is cancelled right after the first publish, which it may or may not catch
        assertTrue(lines.count { it == "Received String event: Hello, World!" } <= 1, lines.toString())
        assertEquals(
            listOf("Hello, World!", "Hello, World!", "123456", "1234"),
            lines.filter { it.startsWith("Received Any event: ") }.map { it.removePrefix("Received Any event: ") })
    }

    @Test
    fun subscribersReceiveTheirEventsUntilUnsubscribed() {
        val d = EventDispatcher(single)
        val strings = CopyOnWriteArrayList<String>()
        val all = CopyOnWriteArrayList<Any>()
        val sub = d.subscribe<String> { strings += it }
        d.subscribeAll { all += it }
        d.publish("a")
        d.publish(1)
        assertTrue(waitUntil { all == listOf("a", 1) })
        sub.unsubscribe()
        d.publish("b")
        // Waiting for "b" in the catch-all list shows that the String publish was handled, so its
        // absence from strings proves the unsubscribe took effect.
        assertTrue(waitUntil { all == listOf("a", 1, "b") })
        assertEquals(listOf("a"), strings)
    }

    @Test
    fun subscribeMatchesTheExactClassOnly() {
        val d = EventDispatcher(single)
        val numbers = CopyOnWriteArrayList<Number>()
        val ints = CopyOnWriteArrayList<Int>()
        d.subscribe<Number> { numbers += it }
        d.subscribe<Int> { ints += it }
        d.publish(1)
        d.publish("x")
        d.publish(2)
        // Events run in order on one thread, so reaching 2 means "x" and 1 were handled first.
        // numbers staying empty shows that an Int does not match a Number subscription.
        assertTrue(waitUntil { ints == listOf(1, 2) })
        assertEquals(emptyList<Number>(), numbers)
    }

    @Test
    fun delayedPublishWaitsAndIsDebouncedPerSubscription() {
        val d = EventDispatcher(single)
        val got = CopyOnWriteArrayList<Pair<String, Long>>()
        val keyA = d.subscribeAll { got += it as String to System.currentTimeMillis() }
        val keyB = d.subscribe<Int> { }
        val start = System.currentTimeMillis()
        d.delayedPublish("plain", 300)
        d.delayedPublish(keyA, "a1", 300)
        d.delayedPublish(keyB, "b1", 300)
        d.delayedPublish(keyA, "a2", 300)
        // Three events arrive: a2 replaces a1 under keyA, while b1 under keyB and the unkeyed
        // plain event stand alone. b1 reaches the catch-all subscription even though keyB is an
        // Int subscription, so here the key groups debouncing rather than choosing the receiver.
        assertTrue(waitUntil { got.size == 3 }, got.toString())
        assertEquals(listOf("plain", "b1", "a2"), got.map { it.first })
        // Each arrival comes at least 300 ms after start, the delay that was passed in.
        assertTrue(got.all { it.second - start >= 300 })
    }
}
