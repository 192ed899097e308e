/*
 * Defines shared JavaFX key combinations for Escape, Alt, Ctrl and Ctrl+Shift shortcuts, plus two
 * ready-made handlers built on them. Each handler pairs one of these combinations with a display
 * name and a handle(scene) action that returns a Boolean. The Alt+X handler closes the scene's
 * window, and the Escape handler closes the most recent overlay dialog.
 */
package ch.dorlavo.library.desktop.core.ui.keys

import ch.dorlavo.library.desktop.core.ui.fireWindowCloseEvent
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import javafx.scene.Scene
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyCodeCombination
import javafx.scene.input.KeyCombination

object DefaultKeyCombinations {

    /**
     * No modifiers are given, and JavaFX treats unnamed modifiers as required to be up, so
     * Shift+Escape or Ctrl+Escape does not match.
     */
    val ESCAPE: KeyCombination = KeyCodeCombination(KeyCode.ESCAPE)

    /**
     * Only Alt must be held; with Ctrl also down, for example Ctrl+Alt+F, ALT_F does not match.
     */
    val ALT_F: KeyCombination = KeyCodeCombination(KeyCode.F, KeyCombination.ALT_DOWN)
    val ALT_L: KeyCombination = KeyCodeCombination(KeyCode.L, KeyCombination.ALT_DOWN)
    val ALT_O: KeyCombination = KeyCodeCombination(KeyCode.O, KeyCombination.ALT_DOWN)
    val ALT_Q: KeyCombination = KeyCodeCombination(KeyCode.Q, KeyCombination.ALT_DOWN)
    val ALT_R: KeyCombination = KeyCodeCombination(KeyCode.R, KeyCombination.ALT_DOWN)
    val ALT_X: KeyCombination = KeyCodeCombination(KeyCode.X, KeyCombination.ALT_DOWN)

    val ALT_ARROW_UP: KeyCombination = KeyCodeCombination(KeyCode.UP, KeyCombination.ALT_DOWN)
    val ALT_ARROW_RIGHT: KeyCombination = KeyCodeCombination(KeyCode.RIGHT, KeyCombination.ALT_DOWN)
    val ALT_ARROW_DOWN: KeyCombination = KeyCodeCombination(KeyCode.DOWN, KeyCombination.ALT_DOWN)
    val ALT_ARROW_LEFT: KeyCombination = KeyCodeCombination(KeyCode.LEFT, KeyCombination.ALT_DOWN)


    val CTRL_C: KeyCombination = KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_DOWN)
    val CTRL_F: KeyCombination = KeyCodeCombination(KeyCode.F, KeyCombination.CONTROL_DOWN)
    val CTRL_N: KeyCombination = KeyCodeCombination(KeyCode.N, KeyCombination.CONTROL_DOWN)
    val CTRL_O: KeyCombination = KeyCodeCombination(KeyCode.O, KeyCombination.CONTROL_DOWN)
    val CTRL_S: KeyCombination = KeyCodeCombination(KeyCode.S, KeyCombination.CONTROL_DOWN)
    val CTRL_V: KeyCombination = KeyCodeCombination(KeyCode.V, KeyCombination.CONTROL_DOWN)
    val CTRL_X: KeyCombination = KeyCodeCombination(KeyCode.X, KeyCombination.CONTROL_DOWN)

    /**
     * Both Ctrl and Shift must be held, so these never overlap the CTRL_ constants above:
     * Ctrl+Shift+C matches CTRL_SHIFT_C but not CTRL_C, which needs Shift up.
     */
    val CTRL_SHIFT_C: KeyCombination = KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN)
    val CTRL_SHIFT_F: KeyCombination = KeyCodeCombination(KeyCode.F, KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN)
    val CTRL_SHIFT_N: KeyCombination = KeyCodeCombination(KeyCode.N, KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN)
    val CTRL_SHIFT_O: KeyCombination = KeyCodeCombination(KeyCode.O, KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN)
    val CTRL_SHIFT_S: KeyCombination = KeyCodeCombination(KeyCode.S, KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN)
    val CTRL_SHIFT_V: KeyCombination = KeyCodeCombination(KeyCode.V, KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN)
    val CTRL_SHIFT_X: KeyCombination = KeyCodeCombination(KeyCode.X, KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN)

    /**
     * Kotlin initializes object properties in declaration order, so ALT_X and ESCAPE must stay
     * declared above these handlers or they would read null here.
     */
    val Alt_X___Close_Application: KeyCombinationHandler = object : KeyCombinationHandler() {

        override val keyCombination: KeyCombination = ALT_X
        override val name: String = "Alt+X - Close Application"

        // run makes true the block's result, so this handler reports true every time after firing
        // the close event.
        override fun handle(scene: Scene) = run { scene.fireWindowCloseEvent(); true }
    }

    val Escape___Pop_Last_Dialog: KeyCombinationHandler = object : KeyCombinationHandler() {

        override val keyCombination: KeyCombination = ESCAPE
        override val name: String = "Escape - Pop Last Dialog"

        // With no overlay dialog open this returns false; otherwise it returns whatever
        // OverlayDialog.pop() reports.
        override fun handle(scene: Scene) = when {
            OverlayDialog.areDialogOpen -> OverlayDialog.pop()
            else -> false
        }
    }

}
