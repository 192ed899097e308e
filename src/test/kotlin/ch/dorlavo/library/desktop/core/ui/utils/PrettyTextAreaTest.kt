/*
 * Checks that PrettyTextArea lays its own "pretty-scroll-bar" scroll bars over the edges of its
 * inner scroll pane and keeps them in step with the inner bars styled "ugly". Each test builds the
 * area on the FX thread through show, which puts it in a 300 by 200 scene on the stage. The bars
 * exist only after skin and layout have run, so tests poll with waitFor until lookups find them.
 * Every read and write of a node happens inside an fx block, so it runs on the FX thread.
 */
package ch.dorlavo.library.desktop.core.ui.utils

import ch.dorlavo.library.desktop.core.FxTestSupport.fx
import ch.dorlavo.library.desktop.core.FxTestSupport.waitFor
import javafx.geometry.Orientation
import javafx.scene.Scene
import javafx.scene.control.ScrollBar
import javafx.scene.control.ScrollPane
import javafx.scene.layout.StackPane
import javafx.stage.Stage
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PrettyTextAreaTest {
    /**
     * Created on the FX thread when the test instance is built; JUnit builds one instance per test
     * method, so each test gets its own stage, which close shuts afterwards.
     */
    private val stage = fx { Stage() }

    @AfterEach
    fun close() = fx { stage.close() }

    private fun show(text: String): PrettyTextArea = fx {
        PrettyTextArea().also { it.text = text; stage.scene = Scene(StackPane(it), 300.0, 200.0); stage.show() }
    }

    /**
     * Finds descendants by style class and keys them by orientation, so a map of size 2 means one
     * vertical and one horizontal bar; two bars with the same orientation would collapse into one
     * entry.
     */
    private fun PrettyTextArea.bars(cls: String) =
        lookupAll(".$cls").filterIsInstance<ScrollBar>().associateBy { it.orientation }

    @Test
    fun `own scroll bars sit on the edges and follow the inner ones both ways`() {
        // 200 lines, each one "x" longer than the last, overflow the 300 by 200 scene both ways,
        // so both inner bars appear.
        val area = show((1..200).joinToString("\n") { "line $it " + "x".repeat(it) })
        assertTrue(waitFor { area.bars("pretty-scroll-bar").size == 2 && area.bars("ugly").size == 2 })
        val pane = fx { area.lookup(".scroll-pane") as ScrollPane }
        val own = fx { area.bars("pretty-scroll-bar") }
        val inner = fx { area.bars("ugly") }
        assertTrue(waitFor { own.values.all { it.isVisible && it.width > 0 && it.parent == area } })
        fx {
            val v = own.getValue(Orientation.VERTICAL)
            val h = own.getValue(Orientation.HORIZONTAL)
            // The vertical bar's right edge must meet the pane's inner right edge, the horizontal
            // bar's bottom its inner bottom, and the vertical bar must start at the inner top,
            // each within half a pixel.
            assertEquals(pane.layoutX + pane.width - pane.insets.right, v.layoutX + v.width, 0.5)
            assertEquals(pane.layoutY + pane.height - pane.insets.bottom, h.layoutY + h.height, 0.5)
            assertEquals(pane.layoutY + pane.insets.top, v.layoutY, 0.5)
            // Scrolling through the area moves the inner vertical bar only after layout, so the
            // test waits for that before comparing values.
            area.scrollTop = 500.0
        }
        assertTrue(waitFor { inner.getValue(Orientation.VERTICAL).value > 0 })
        fx {
            assertEquals(inner.getValue(Orientation.VERTICAL).value, own.getValue(Orientation.VERTICAL).value)
            // Setting the own horizontal bar changes the inner one at once, in the same FX call,
            // so the link works in both directions.
            own.getValue(Orientation.HORIZONTAL).value = 0.5
            assertEquals(0.5, inner.getValue(Orientation.HORIZONTAL).value)
            assertEquals(inner.getValue(Orientation.VERTICAL).visibleAmount, own.getValue(Orientation.VERTICAL).visibleAmount)
        }
    }

    @Test
    fun `own scroll bars show only while the inner ones do`() {
        val area = show("short")
        assertTrue(waitFor { area.bars("pretty-scroll-bar").size == 2 })
        // "short" fits the scene, so no inner bar shows and both own bars must be hidden too.
        assertTrue(waitFor { area.bars("pretty-scroll-bar").values.none { it.isVisible } })
        // One 400-character line is wider than 300 pixels but only one line high, so only the
        // horizontal bar should show.
        fx { area.text = "x".repeat(400) }
        assertTrue(waitFor {
            area.bars("pretty-scroll-bar").let { it.getValue(Orientation.HORIZONTAL).isVisible && !it.getValue(Orientation.VERTICAL).isVisible }
        })
    }
}
