/*
 * Tests the scroll helpers against real ScrollPanes: the wheel multiplier of adjustScrollSpeed,
 * the clamping and consuming in ScrollUtils.handleContentScrolling, and the scroll target and
 * focus of ensureVisible. Most tests put a 200x200 ScrollPane on a shown stage so that its skin
 * and viewport bounds exist. They then fire synthetic SCROLL events with chosen deltas. Each test
 * body runs inside fx, and the last stage is closed afterwards.
 */
package ch.dorlavo.library.desktop.core.ui

import ch.dorlavo.library.desktop.core.FxTestSupport.fx
import javafx.event.Event
import javafx.geometry.BoundingBox
import javafx.scene.Scene
import javafx.scene.control.ScrollPane
import javafx.scene.input.ScrollEvent
import javafx.scene.layout.Pane
import javafx.scene.layout.VBox
import javafx.scene.shape.Rectangle
import javafx.stage.Stage
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ScrollUtilsTest {
    private var stage: Stage? = null

    @AfterEach
    fun close() { fx { stage?.close() } }

    /**
     * The stage is shown and CSS and layout are applied before any scrolling, so the content size
     * and viewport bounds are already computed.
     */
    private fun scrollPane(content: Pane) = ScrollPane(content).also {
        it.setPrefSize(200.0, 200.0)
        stage = Stage().apply { scene = Scene(it); show() }
        it.applyCss()
        it.layout()
    }

    /**
     * The same dx and dy serve as both delta and total delta, with no text scroll units and no
     * touches.
     */
    private fun wheel(dx: Double, dy: Double) = ScrollEvent(
        ScrollEvent.SCROLL, 10.0, 10.0, 10.0, 10.0, false, false, false, false, false, false,
        dx, dy, dx, dy, ScrollEvent.HorizontalTextScrollUnits.NONE, 0.0, ScrollEvent.VerticalTextScrollUnits.NONE, 0.0, 0, null
    )

    /**
     * At 1000 high, the content is taller than the 200 viewport, so the pane can scroll
     * vertically.
     */
    private fun tall(w: Double = 100.0) = Pane().apply { setMinSize(w, 1000.0); setPrefSize(w, 1000.0) }

    @Test
    fun `adjustScrollSpeed scrolls three times as far as the ScrollPane alone`() = fx {
        val plain = tall()
        val sp = scrollPane(plain)
        // The pane scrolls by the same -40 delta twice, once plain and once with the helper. With
        // the default multiplier the result is exactly three times as far. The first stage is
        // closed so that `stage` can hold the second one.
        Event.fireEvent(plain, wheel(0.0, -40.0))
        val alone = sp.vvalue
        stage!!.close()
        val adjusted = tall()
        val sp2 = scrollPane(adjusted)
        adjusted.adjustScrollSpeed()
        Event.fireEvent(adjusted, wheel(0.0, -40.0))
        assertTrue(alone > 0)
        assertEquals(3 * alone, sp2.vvalue, 1e-9)
    }

    @Test
    fun `scrolling clamps to the range, moves no axis where the content fits, consumes on request`() = fx {
        // The viewport is set directly without a stage. The 150-wide content fits the 200-wide
        // viewport, so dx = 30 leaves hvalue at 0.
        val sp = ScrollPane(Rectangle(150.0, 1000.0)).apply { viewportBounds = BoundingBox(0.0, 0.0, 200.0, 200.0) }
        val up = wheel(30.0, 5000.0)
        // A +5000 delta overshoots and clamps vvalue to 0, and with false the event is left
        // unconsumed. Below, -5000 clamps to 1 and true consumes the event.
        ScrollUtils.handleContentScrolling(sp, up, false, 1.0, 1.0)
        assertEquals(0.0 to 0.0, sp.vvalue to sp.hvalue)
        assertFalse(up.isConsumed)
        val down = wheel(30.0, -5000.0)
        ScrollUtils.handleContentScrolling(sp, down, true, 1.0, 1.0)
        assertEquals(1.0 to 0.0, sp.vvalue to sp.hvalue)
        assertTrue(down.isConsumed)
    }

    @Test
    fun `adjustScrollSpeed uses a given ScrollPane and does nothing without one`() = fx {
        val sp = scrollPane(tall())
        val header = Pane()
        // The header sits outside the scroll pane yet drives it at multiplier 1.0. A Pane with no
        // given or enclosing ScrollPane gets no onScroll handler at all.
        header.adjustScrollSpeed(sp, vSpeedMultiplier = 1.0)
        Pane().apply { adjustScrollSpeed(); assertNull(onScroll) }
        Event.fireEvent(header, wheel(0.0, -80.0))
        // At multiplier 1 the vvalue is delta divided by the scrollable range. With a 200-high
        // viewport that would be 80 / 800 = 0.1.
        assertEquals(80.0 / (1000.0 - sp.viewportBounds.height), sp.vvalue, 1e-9)
    }

    @Test
    fun `ensureVisible scrolls to the node's far edge and focuses it`() = fx {
        // Ten 100-high panes give 1000 of content. panes[4] spans 400 to 500, and vvalue comes out
        // as the far edge over the content height: 500 / 1000 = 0.5.
        val panes = List(10) { tall().apply { setMinSize(100.0, 100.0); setPrefSize(100.0, 100.0) } }
        val sp = scrollPane(VBox(*panes.toTypedArray()))
        sp.ensureVisible(panes[4])
        assertEquals(0.5, sp.vvalue, 1e-9)
        assertSame(panes[4], sp.scene.focusOwner)
    }

    @Test
    fun `ensureVisible measures a nested node in the content`() = fx {
        val row = tall()
        // The row's bounds are measured in content coordinates through its inner VBox. It ends at
        // 2000 of 3000, which gives 2/3.
        val sp = scrollPane(VBox(tall(), VBox(row), tall()))
        sp.ensureVisible(row)
        assertEquals(2.0 / 3, sp.vvalue, 1e-9)
    }
}
