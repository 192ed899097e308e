/*
 * Exercises the node and event helper extensions: listener bookkeeping per node, click-count
 * gating, click-or-touch handlers, long-press timing and the subscription consumer factories. Two
 * private factories build synthetic mouse and touch events, which are fired straight at bare
 * Panes. Wherever handlers must run on the FX thread, the firing happens inside FxTestSupport.fx.
 * The long-press tests combine real sleeps with FxTestSupport.waitFor polling, so their margins
 * have to be rechecked whenever a delay changes.
 */
package ch.dorlavo.library.desktop.core.ui

import ch.dorlavo.library.desktop.core.FxTestSupport
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import javafx.application.Platform
import javafx.beans.property.SimpleStringProperty
import javafx.beans.value.ChangeListener
import javafx.event.ActionEvent
import javafx.event.Event
import javafx.event.EventType
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import javafx.scene.input.TouchEvent
import javafx.scene.input.TouchPoint
import javafx.scene.layout.Pane
import javafx.util.Duration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class EventHelperTest {
    /**
     * Builds a primary-button event at the origin with the given click count. The primary button
     * is reported as down, no modifier keys are set and there is no pick result.
     */
    private fun mouse(type: EventType<MouseEvent>, clicks: Int = 1) = MouseEvent(
        type, 0.0, 0.0, 0.0, 0.0, MouseButton.PRIMARY, clicks,
        false, false, false, false, true, false, false, false, false, false, null
    )

    /**
     * Repeats the same released point `points` times, so the event's touch count equals `points`.
     * A count above one is then treated like a multi-click.
     */
    private fun touch(points: Int): TouchEvent {
        val p = TouchPoint(1, TouchPoint.State.RELEASED, 0.0, 0.0, 0.0, 0.0, null, null)
        return TouchEvent(TouchEvent.TOUCH_RELEASED, p, List(points) { p }, 1, false, false, false, false)
    }

    @Test
    fun changeListenersAreTrackedOnTheNodeAndRemovedById() {
        val node = Pane()
        val prop = SimpleStringProperty()
        val seen = mutableListOf<String>()
        val first = ChangeListener<String> { _, _, n -> seen += "1$n" }
        // The returned UUID is the only handle for removing this one listener later. The second
        // listener is added without keeping its id.
        val id = node.addChangeListener(prop, first)
        node.addChangeListener(prop) { _, _, n -> seen += "2$n" }
        prop.set("a")
        // Removal by id returns the listener instance it detached. After this, only the second
        // listener sees "b".
        assertSame(first, node.removeChangeListener(prop, id))
        prop.set("b")
        // Detaches the remaining listener and also clears its bookkeeping entry, which the empty
        // properties map checks further down.
        node.removeAllChangeListeners(prop)
        prop.set("c")
        assertEquals(listOf("1a", "2a", "2b"), seen)
        assertTrue(node.properties.isEmpty())
    }

    @Test
    fun removingUnknownListenersReturnsNull() {
        val node = Pane()
        val a = SimpleStringProperty()
        // Three cases return null: an unknown id on an untracked property, an unknown id on a
        // tracked property, and a known id on a different property. None of them disturbs the one
        // real entry.
        assertNull(node.removeChangeListener(a, UUID.randomUUID()))
        val id = node.addChangeListener(a) { _, _, _ -> }
        assertNull(node.removeChangeListener(a, UUID.randomUUID()))
        assertNull(node.removeChangeListener(SimpleStringProperty(), id))
        assertEquals(1, node.properties.size)
    }

    @Test
    fun assertClickCountRejectsTooManyClicksAndAlwaysConsumes() {
        var runs = 0
        val single = mouse(MouseEvent.MOUSE_CLICKED)
        val double = mouse(MouseEvent.MOUSE_CLICKED, 2)
        // A single click runs the block and returns true, a double click skips it and returns
        // false, and both events end up consumed. A two-point touch is rejected like a double
        // click, and an ActionEvent, which has no click count, passes. The three runs are the
        // single click, touch(1) and the action.
        assertTrue(single.assertClickCount { runs++ })
        assertFalse(double.assertClickCount { runs++ })
        assertTrue(single.isConsumed && double.isConsumed)
        assertFalse(touch(2).assertClickCount { runs++ })
        assertTrue(touch(1).assertClickCount { runs++ })
        assertTrue(ActionEvent().assertClickCount { runs++ })
        assertEquals(3, runs)
    }

    @Test
    fun onClickOrTouchRunsForSingleClicksAndTouches() {
        // The handler is installed and fired inside one fx block, which returns the counter. Only
        // the single click and the one-point touch count, which gives 2.
        val runs = FxTestSupport.fx {
            var runs = 0
            val node = Pane().apply { onClickOrTouch { runs++ } }
            listOf(mouse(MouseEvent.MOUSE_CLICKED), mouse(MouseEvent.MOUSE_CLICKED, 2), touch(1), touch(2))
                .forEach { Event.fireEvent(node, it) }
            runs
        }
        assertEquals(2, runs)
    }

    @Test
    fun onLongPressNeedsThePressToOutlastTheDelay() {
        val held = AtomicInteger()
        val released = AtomicInteger()
        val timed = Pane().apply { onLongPress(Duration.millis(100.0)) { held.incrementAndGet() } }
        // With onRelease set, the action waits for the release that ends a press which outlasted
        // the delay. Without it, the action fires as soon as the delay has passed.
        val onRelease = Pane().apply { onLongPress(Duration.millis(100.0), onRelease = true) { released.incrementAndGet() } }
        fun fire(node: Pane, type: EventType<MouseEvent>) = FxTestSupport.fx { Event.fireEvent(node, mouse(type)) }
        // Each press is released at once, well inside 100 ms, and the 200 ms sleep shows that no
        // timer fires afterwards.
        listOf(timed, onRelease).forEach { fire(it, MouseEvent.MOUSE_PRESSED); fire(it, MouseEvent.MOUSE_RELEASED) }
        Thread.sleep(200)
        assertEquals(0, held.get() + released.get())
        // While both presses are held, the timed node fires on its own. The onRelease node waits
        // for the release, and that runs its action synchronously, so no waitFor is needed.
        listOf(timed, onRelease).forEach { fire(it, MouseEvent.MOUSE_PRESSED) }
        assertTrue(FxTestSupport.waitFor { held.get() == 1 })
        assertEquals(0, released.get())
        fire(onRelease, MouseEvent.MOUSE_RELEASED)
        assertEquals(1, released.get())
    }

    @Test
    fun onLongPressTimesEachPressOnItsOwnAndRunsOnTheFxThread() {
        val held = mutableListOf<Boolean>()
        val node = Pane().apply { onLongPress(Duration.millis(600.0)) { held += Platform.isFxApplicationThread() } }
        fun fire(type: EventType<MouseEvent>) = FxTestSupport.fx { Event.fireEvent(node, mouse(type)) }
        // The first press ends at about 0 ms and the second starts at about 300 ms. At about 750
        // ms a timer counted from the first press would already have fired at 600 ms. The empty
        // list therefore shows that the release cancelled it and that the second press got its own
        // timer, which fires near 900 ms.
        fire(MouseEvent.MOUSE_PRESSED); fire(MouseEvent.MOUSE_RELEASED)
        Thread.sleep(300)
        fire(MouseEvent.MOUSE_PRESSED)
        Thread.sleep(450)
        // The list is read inside fx because the action appends to it on the FX thread.
        assertEquals(emptyList<Boolean>(), FxTestSupport.fx { held.toList() })
        assertTrue(FxTestSupport.waitFor { held == listOf(true) })
    }

    @Test
    fun subscriptionConsumersSkipNullsAndSortTheirInput() {
        val log = mutableListOf<String>()
        // Nulls are skipped, and for "v" the handler runs before dispatch. The expected log
        // further down fixes the exact interleaving of every callback across all three consumers.
        val value = onValueSubscription<String>({ log += "dirty" }, { log += "dispatch $it" }) { log += "handle $it" }
        listOf(null, "v").forEach(value::accept)
        // A blank string reaches the empty callback and "12a" fails to parse, which reaches reset.
        // Only "12" reaches the handler, already as an Int.
        val ints = onStringToIntSubscription({ log += "dirty" }, { log += "reset" }, { log += "empty" }) { log += "int $it" }
        listOf(null, "", "12a", "12").forEach(ints::accept)
        // The dirty callback is left at its default here. "x" fails to parse as a Double and
        // therefore goes to reset.
        val doubles = onStringToDoubleSubscription(reset = { log += "reset" }, empty = { log += "empty" }) { log += "double $it" }
        listOf("", "1.5", "x").forEach(doubles::accept)
        assertEquals(
            listOf("handle v", "dispatch v", "dirty", "empty", "reset", "int 12", "dirty", "empty", "double 1.5", "reset"),
            log
        )
    }
}
