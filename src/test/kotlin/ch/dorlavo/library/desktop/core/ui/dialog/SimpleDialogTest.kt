/*
 * Checks `simpleDialog` in a real 400x300 stage whose full-size button underneath counts any click
 * that leaks through. Clicks go through the JavaFX Robot at screen coordinates, so they reach
 * whatever node is on top. The BEFORE_SHOW, OPENED and CLOSED events are recorded in order.
 */
package ch.dorlavo.library.desktop.core.ui.dialog

import ch.dorlavo.library.desktop.core.FxTestSupport.fx
import ch.dorlavo.library.desktop.core.FxTestSupport.waitFor
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.simpleDialog
import javafx.event.EventType
import javafx.geometry.Point2D
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.input.MouseButton
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.robot.Robot
import javafx.stage.Stage
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class SimpleDialogTest {

    private var beneathClicks = 0
    /**
     * Filling the scene guarantees that a click anywhere would hit this button if nothing covered
     * it.
     */
    private val beneath = fx { Button("beneath").apply { setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE); setOnAction { beneathClicks++ } } }
    private val root = fx { StackPane(beneath) }
    private val stage = fx { Stage().apply { scene = Scene(root, 400.0, 300.0); show() } }
    private val events = mutableListOf<EventType<*>>()

    @AfterEach
    fun closeStage() = fx { stage.close() }

    private fun show(): SimpleDialog = fx {
        // Builds a 300x200 content box whose OK button closes the dialog.
        simpleDialog(FXSize(pref = 300), FXSize(pref = 200)) { box, dialog ->
            box.children += Button("OK").apply { setOnAction { dialog.close() } }
        }.apply {
            listOf(SimpleDialogEvent.BEFORE_SHOW, SimpleDialogEvent.OPENED, SimpleDialogEvent.CLOSED).forEach { t ->
                addEventHandler(t) { events += t }
            }
            show(root)
        }
    }

    private fun click(node: Node, x: Double, y: Double) {
        // Converts the node-local point to screen coordinates for the robot; the following empty
        // `fx` call lets the queued click be handled before the caller asserts.
        fx { Robot().apply { mouseMove(node.localToScreen(x, y)); mouseClick(MouseButton.PRIMARY) } }
        fx { }
    }

    @Test
    fun simpleDialogShowsCentredModalAndClosesOnItsButton() {
        val dialog = show()
        // BEFORE_SHOW fires inside `show`, while OPENED arrives later.
        assertEquals(listOf(SimpleDialogEvent.BEFORE_SHOW), events)
        assertTrue(waitFor { events.size == 2 })
        assertEquals(SimpleDialogEvent.OPENED, events[1])
        val box = fx { dialog.content as VBox }
        // Centred content: ((400 - 300) / 2, (300 - 200) / 2) = (50, 50).
        assertEquals(Point2D(50.0, 50.0), fx { box.localToScene(0.0, 0.0) })
        assertEquals(300.0 to 200.0, fx { box.width to box.height })
        // The dialog is added as the last, topmost child of `root`.
        assertSame(dialog, fx { root.children.last() })

        // (10, 10) of the button lies outside the content but on the dialog overlay, which must
        // swallow the click.
        click(beneath, 10.0, 10.0)
        assertEquals(0, beneathClicks)

        click(box.children[0], 5.0, 5.0)
        assertTrue(waitFor { events.size == 3 })
        assertEquals(SimpleDialogEvent.CLOSED, events[2])
        assertFalse(fx { dialog in root.children })
    }

    @Test
    fun clickOutsideTheContentClosesOnlyWithOverlayClose() {
        val dialog = show()
        assertTrue(waitFor { events.size == 2 })
        click(dialog, 10.0, 10.0)
        // The result is ignored; this only gives a wrong close up to 300 ms to show up before
        // asserting that none happened.
        waitFor(300) { events.size > 2 }
        assertEquals(2, events.size)

        fx { dialog.isOverlayClose = true }
        // (290, 190) lies inside the 300x200 content, so even with overlay closing enabled the
        // dialog stays open.
        click(dialog.content!!, 290.0, 190.0)
        waitFor(300) { events.size > 2 }
        assertEquals(2, events.size)
        // Outside the content, with overlay closing on, the click closes the dialog without
        // reaching the button beneath.
        click(dialog, 10.0, 10.0)
        assertTrue(waitFor { events.lastOrNull() == SimpleDialogEvent.CLOSED })
        assertTrue(fx { root.children == listOf(beneath) })
        assertEquals(0, beneathClicks)
    }
}
