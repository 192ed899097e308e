/*
 * Checks OverlayDialog against a plain StackPane container, recording every SHOWN/HIDDEN event
 * through the dialog event handler. Dialogs use an 80 ms animation duration. Open dialogs are
 * tracked in static state (`areDialogOpen`, `closeAllDialogs`, `pop`) that outlives a test, so
 * `cleanUp` closes everything and waits until none remain.
 */
package ch.dorlavo.library.desktop.core.ui.dialog

import ch.dorlavo.library.desktop.core.FxTestSupport.fx
import ch.dorlavo.library.desktop.core.FxTestSupport.waitFor
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog.Animation
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog.DialogEvent
import ch.dorlavo.library.desktop.core.util.Disposable
import javafx.application.Platform
import javafx.geometry.Pos
import javafx.scene.Scene
import javafx.scene.layout.Pane
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.stage.Stage
import javafx.util.Duration
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class OverlayDialogTest {

    /**
     * A new container and event list are created per test instance, so tests cannot see each
     * other's nodes or events.
     */
    private val container = StackPane()
    private val events = mutableListOf<DialogEvent>()

    private fun dialog(modal: Boolean = false, animation: Animation = Animation.NONE) =
        OverlayDialog(container, modal, Duration.millis(80.0), animation).apply {
            setDialogEventHandler { _, e -> events += e }
        }

    @AfterEach
    fun cleanUp() {
        // Animated closes finish later, so cleanup waits for the static registry to empty before
        // the next test.
        fx { OverlayDialog.closeAllDialogs() }
        waitFor { !OverlayDialog.areDialogOpen }
    }

    @Test
    fun modalShowReturnsTheResultGivenOnClose() {
        val d = dialog(modal = true)
        var openWhileShown = false
        // The `runLater` block is queued before the modal `show`, so it runs while `show` waits.
        // It records that the dialog is open and SHOWN, then closes with "done", which `show`
        // returns.
        val result = fx {
            Platform.runLater {
                openWhileShown = OverlayDialog.isDialogOpen(d) && events == listOf(DialogEvent.SHOWN)
                d.close { "done" }
            }
            d.show<String> { VBox() }
        }
        assertTrue(openWhileShown)
        assertEquals("done", result)
        assertEquals(listOf(DialogEvent.SHOWN, DialogEvent.HIDDEN), events)
        assertTrue(fx { container.children.isEmpty() && !OverlayDialog.areDialogOpen })
    }

    @Test
    fun nonModalShowRegistersAndCloseAllDialogsHonoursIds() {
        val a = dialog(); val b = dialog(); val c = dialog()
        fx {
            // A pre-existing child checks that dialogs stack above existing content and that
            // closing leaves it in place.
            container.children += Pane()
            // A non-modal `show` returns immediately with null.
            assertNull(a.show<String>(id = "a") { VBox() })
            b.show<Any>(id = "b") { VBox() }
            c.show<Any> { VBox().apply { children += Pane().apply { id = "inner" } } }
            // Each dialog adds a StackPane layer to the container holding its content at index 0;
            // index 1 is the first dialog, after the pre-existing pane.
            assertSame(a.content, (container.children[1] as StackPane).children[0])
            assertTrue(OverlayDialog.areDialogOpen)
            // Id lookup also matches ids of nodes inside a dialog's content, like "inner" in c.
            assertTrue(OverlayDialog.isDialogWithIdOpen("a") && OverlayDialog.isDialogWithIdOpen("inner"))
            assertTrue(OverlayDialog.isDialogOpen(id = "b") && OverlayDialog.isDialogOpen(c))
            assertFalse(OverlayDialog.isDialogWithIdOpen("x"))

            // `ids` narrows the candidates to a and b, and `exceptIds` spares b, so only a closes.
            OverlayDialog.closeAllDialogs(ids = arrayOf("a", "b"), exceptIds = arrayOf("b"))
            assertFalse(OverlayDialog.isDialogOpen(a))
            assertTrue(OverlayDialog.isDialogOpen(b))
            // c survives because its content contains the excepted id "inner".
            OverlayDialog.closeAllDialogs(exceptIds = arrayOf("inner"))
            assertFalse(OverlayDialog.isDialogOpen(b))
            assertTrue(OverlayDialog.isDialogOpen(c))
            OverlayDialog.closeAllDialogs()
            assertFalse(OverlayDialog.areDialogOpen)
            // Only the pane added before the dialogs remains.
            assertEquals(1, container.children.size)
        }
    }

    @Test
    fun popClosesOnlyPoppableDialogsWithTheirPopResult() {
        val a = dialog(); val b = dialog()
        fx {
            a.show<Any>(id = "a") { VBox() }
            b.show<Any> { VBox() }
            // `pop` only closes dialogs that allow popping; with none poppable it returns false
            // and b stays open.
            assertFalse(OverlayDialog.pop(closeResult = 1))
            assertTrue(OverlayDialog.isDialogOpen(b))

            b.canPop(true)
            // b is now poppable, so `pop` closes it and hands 1 over as its result.
            assertTrue(OverlayDialog.pop(closeResult = 1))
            assertEquals(1, b.getResult<Int>())
            // An already closed dialog cannot be popped again.
            assertFalse(OverlayDialog.pop(dialog = b))

            a.canPop(true)
            // A dialog's own pop result takes precedence over the `closeResult` given to `pop`.
            a.onPopResult("own")
            assertTrue(OverlayDialog.pop(id = "a", closeResult = "given"))
            assertEquals("own", a.getResult<String>())
            // No open dialog is left, so `pop` returns false.
            assertFalse(OverlayDialog.pop())
        }
    }

    @Test
    fun fadeFiresShownAndHiddenAfterTheAnimation() {
        val d = dialog(animation = Animation.FADE)
        // With FADE, `show` returns before any event fires and the layer starts fully transparent.
        assertTrue(fx { d.show<Any> { VBox() }; events.isEmpty() && container.children[0].opacity == 0.0 })
        assertTrue(waitFor { events == listOf(DialogEvent.SHOWN) })
        assertEquals(1.0, fx { container.children[0].opacity })
        // During the fade-out the dialog still counts as open; HIDDEN and removal come after the
        // animation.
        assertTrue(fx { d.close<Any>(); OverlayDialog.isDialogOpen(d) })
        assertTrue(waitFor { events.size == 2 && container.children.isEmpty() })
        assertFalse(OverlayDialog.areDialogOpen)
    }

    @Test
    fun rollInSlidesTheContentFromItsSide() {
        val stage = fx { Stage().apply { scene = Scene(container, 300.0, 200.0); show() } }
        val content = VBox()
        val offsets = mutableListOf<Double>()
        content.translateYProperty().addListener { _, _, n -> offsets += n.toDouble() }
        val d = dialog(animation = Animation.ROLL_IN)
        // A 50 px high dialog aligned to the top starts shifted up by its own height (-50) and
        // rolls down to 0.
        fx { d.show<Any>(height = FXSize(50, 50, 50), alignment = Pos.TOP_CENTER) { content } }
        assertTrue(waitFor { events.isNotEmpty() })
        assertEquals(-50.0, offsets.first())
        assertEquals(0.0, fx { content.translateY })
        fx { d.close<Any>() }
        assertTrue(waitFor { events.size == 2 })
        // Closing rolls the content back out to -50.
        assertEquals(-50.0, fx { content.translateY })
        fx { stage.close() }
    }

    @Test
    fun uiComponentContentIsDisposedOnClose() {
        // Content supplied as a UIComponent is initialised and built by `show`, and disposed on
        // close.
        val ui = object : UIComponent<Any, Any>, Disposable {
            override var isInitiated = false
            var disposed = false
            val pane = VBox()
            override fun init(param: Any?) { isInitiated = true }
            override fun getInitParam(): Any? = null
            override fun build(param: Any?): Pane = pane
            override fun getBuildParam(): Any? = null
            override fun dispose() { disposed = true }
        }
        val d = dialog()
        fx {
            d.show<Any>(ui = ui)
            assertSame(ui.pane, d.content)
            assertTrue(ui.isInitiated && !ui.disposed)
            d.close<Any>()
        }
        // With no animation, dispose has already happened once the close call completes.
        assertTrue(ui.disposed)
    }
}
