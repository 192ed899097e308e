/*
 * Checks the scene key-combination handler API and KeyEventDispatcher by firing synthetic
 * KEY_PRESSED events at the root. Handlers for one combination run newest first until one returns
 * true, and registering them shows up in `scene.accelerators`. `cleanUp` unregisters all handlers
 * and closes dialogs and the stage so no handler or dialog leaks into another test.
 */
package ch.dorlavo.library.desktop.core.ui.keys

import ch.dorlavo.library.desktop.core.FxTestSupport.fx
import ch.dorlavo.library.desktop.core.FxTestSupport.waitFor
import ch.dorlavo.library.desktop.core.event.EventDispatcher
import ch.dorlavo.library.desktop.core.model.AppDataCore
import ch.dorlavo.library.desktop.core.ui.UIType
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import javafx.event.Event
import javafx.scene.Scene
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyCodeCombination
import javafx.scene.input.KeyCombination
import javafx.scene.input.KeyEvent
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.stage.Stage
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class KeyCombinationTest {

    private val root = fx { StackPane() }
    private val stage = fx { Stage().apply { scene = Scene(root, 200.0, 200.0); show() } }
    private val scene: Scene get() = stage.scene
    private val calls = mutableListOf<String>()

    @AfterEach
    fun cleanUp() = fx {
        scene.unregisterKeyCombinationHandler()
        OverlayDialog.closeAllDialogs()
        stage.close()
    }

    private fun press(code: KeyCode, alt: Boolean = false) = fx {
        // KeyEvent arguments: type, character, text, code, then shift, control, alt and meta
        // flags; only alt can be set.
        Event.fireEvent(root, KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, alt, false))
    }

    /**
     * A handler that logs its name when called and returns the fixed result, true meaning it
     * handled the key.
     */
    private fun handler(name: String, combo: KeyCombination, result: Boolean) = object : KeyCombinationHandler() {
        override val name = name
        override val keyCombination = combo
        override fun handle(scene: Scene) = result.also { calls += name }
    }

    @Test
    fun defaultCombinationsCloseTheWindowAndPopTheLastDialog() {
        var closeRequests = 0
        // The close request is counted and consumed so the stage stays open.
        fx { stage.setOnCloseRequest { closeRequests++; it.consume() } }
        fx { scene.registerKeyCombinationHandler(DefaultKeyCombinations.Alt_X___Close_Application, DefaultKeyCombinations.Escape___Pop_Last_Dialog) }
        press(KeyCode.X, alt = true)
        assertEquals(1, closeRequests)
        // Plain X without Alt does not match the close combination.
        press(KeyCode.X)
        assertEquals(1, closeRequests)

        val dialog = OverlayDialog(root, modal = false)
        // Escape only closes a dialog that allows popping.
        fx { dialog.canPop(true); dialog.show<Any> { VBox() } }
        press(KeyCode.ESCAPE)
        assertFalse(fx { OverlayDialog.isDialogOpen(dialog) })
    }

    @Test
    fun newestHandlerRunsFirstUntilOneHandlesTheCombination() {
        val f5 = KeyCodeCombination(KeyCode.F5)
        val old = handler("old", f5, true)
        val declining = handler("declining", f5, false)
        val taking = handler("taking", f5, true)
        fx { scene.registerKeyCombinationHandler(old, declining) }
        press(KeyCode.F5)
        // "declining" was registered last and runs first; it returns false, so "old" runs too.
        assertEquals(listOf("declining", "old"), calls)

        assertTrue(fx { scene.addKeyCombinationHandler(taking) })
        // Adding the same handler twice returns false the second time.
        assertFalse(fx { scene.addKeyCombinationHandler(taking) })
        calls.clear(); press(KeyCode.F5)
        // "taking" is newest and returns true, so older handlers never run.
        assertEquals(listOf("taking"), calls)

        assertTrue(fx { scene.removeKeyCombinationHandler(taking) })
        fx { scene.unregisterKeyCombinationHandler(declining) }
        calls.clear(); press(KeyCode.F5)
        assertEquals(listOf("old"), calls)

        // The receiver-less overloads act on this scene here; removing the last handler for F5
        // removes its accelerator.
        fx { removeKeyCombinationHandler(old) }
        assertFalse(scene.accelerators.containsKey(f5))
        fx { addKeyCombinationHandler(old) }
        calls.clear(); press(KeyCode.F5)
        assertEquals(listOf("old"), calls)

        // The no-argument form clears every registered accelerator.
        fx { scene.unregisterKeyCombinationHandler() }
        assertTrue(scene.accelerators.isEmpty())
    }

    @Test
    fun escapeWithoutPoppableDialogLeavesTheKeyToOlderHandlers() {
        // The older Escape handler is registered before the pop handler, so the pop handler runs
        // first and declines when nothing is poppable.
        fx { scene.registerKeyCombinationHandler(handler("older", DefaultKeyCombinations.ESCAPE, true), DefaultKeyCombinations.Escape___Pop_Last_Dialog) }
        press(KeyCode.ESCAPE)
        val dialog = OverlayDialog(root, modal = false)
        fx { dialog.show<Any> { VBox() } }
        // This dialog never allowed popping, so Escape again falls through to "older" and the
        // dialog stays open.
        press(KeyCode.ESCAPE)
        assertEquals(listOf("older", "older"), calls)
        assertTrue(fx { OverlayDialog.isDialogOpen(dialog) })
    }

    /**
     * IGNORABLE (F6) is suppressed while key bindings are ignored; ALWAYS (F7) is not.
     */
    enum class KeyEvt(override val keyCombo: KeyCombination, override val allowToIgnoreKeyBindings: Boolean) : KeyEventDispatcher.IKeyEventType {
        IGNORABLE(KeyCodeCombination(KeyCode.F6), true),
        ALWAYS(KeyCodeCombination(KeyCode.F7), false);
        override val displayName get() = name
    }

    @Test
    fun keyEventDispatcherPublishesKeyEventsUnlessIgnored() {
        val appData = AppDataCore<UIType>()
        val received = CopyOnWriteArrayList<Any>()
        val dispatcher = EventDispatcher()
        val sub = dispatcher.subscribeAll { received += it }
        // Publishing until the subscriber sees "ready" confirms delivery works before keys are
        // tested; `received` is a CopyOnWriteArrayList and checks use `waitFor` because delivery
        // is not assumed to be synchronous.
        assertTrue(waitFor { dispatcher.publish("ready"); "ready" in received })

        val overlay = fx { StackPane() }
        // The overlay is set before the dispatcher instance is obtained, and is attached to the
        // shown root.
        appData.overlay = overlay
        val keys = KeyEventDispatcher.getInstance(appData, dispatcher)
        fx { keys.registerEvents(*KeyEvt.values()); root.children += overlay }
        press(KeyCode.F6)
        assertTrue(waitFor { KeyEvt.IGNORABLE in received })

        received.clear()
        appData.ignoreKeyBindings = true
        press(KeyCode.F6)
        press(KeyCode.F7)
        assertTrue(waitFor { KeyEvt.ALWAYS in received })
        // The extra wait gives a wrongly published IGNORABLE time to arrive before asserting that
        // only ALWAYS came through.
        Thread.sleep(100)
        assertEquals(listOf(KeyEvt.ALWAYS), received)

        fx { keys.unregisterEvents() }
        // Unregistering removes the dispatcher's accelerators from the scene.
        assertFalse(scene.accelerators.containsKey(KeyEvt.ALWAYS.keyCombo))
        sub.unsubscribe()
    }
}
