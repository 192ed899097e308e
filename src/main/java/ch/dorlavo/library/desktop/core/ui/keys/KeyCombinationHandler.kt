/*
 * Base for a named action bound to a key combination. handle returns true when it consumed the
 * keys, which stops older handlers from running.
 */
package ch.dorlavo.library.desktop.core.ui.keys

import javafx.scene.Scene
import javafx.scene.input.KeyCombination

abstract class KeyCombinationHandler {
    abstract val name: String
    abstract val keyCombination: KeyCombination
    abstract fun handle(scene: Scene): Boolean

    override fun toString(): String {
        return "KeyCombinationHandler(name='$name', keyCombination=$keyCombination)"
    }
}
