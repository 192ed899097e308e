/*
 * Keeps, per scene, a map from each key combination to the handlers registered for it, and
 * installs one KeyComboRunner as the scene accelerator for every combination that has handlers.
 * When the accelerator fires, the runner reads the live list through the shared map and tries
 * handlers newest first, stopping at the first that returns true. addHandler installs the
 * accelerator when a combination gets its first handler. removeHandler takes it down once the last
 * handler for that combination is gone.
 */
package ch.dorlavo.library.desktop.core.ui.keys

import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.debugLog
import ch.dorlavo.library.desktop.core.util.namedLogger
import ch.dorlavo.library.desktop.core.util.traceLog

import javafx.scene.Scene
import javafx.scene.input.KeyCombination

class GlobalKeyCombinationHandler(
    val scene: Scene,
    defaultHandlers: List<KeyCombinationHandler>
) {

    private val logger by lazy { this.createLogger() }

    /**
     * Shared by reference with every KeyComboRunner, so runners see later additions and removals
     * without being rebuilt.
     */
    private val handlers = mutableMapOf<KeyCombination, MutableList<KeyCombinationHandler>>()

    init {
        // Each addHandler call already installs an accelerator when it is the first handler for
        // its combination.
        defaultHandlers.forEach {
            addHandler(it)
        }
        handlers.forEach { (keyCombo, list) ->
            logger.debugLog { "Add default KeyCombinationHandler to scene accelerators: $list" }
            scene.accelerators[keyCombo] = KeyComboRunner(scene, keyCombo, handlers)
        }
    }

    /**
     * Clears the scene's whole accelerator map, including entries this class did not install.
     */
    fun removeAllHandlers() {
        handlers.clear()
        scene.accelerators.clear()
    }

    companion object {
        /**
         * One instance per scene, filled on demand by getOrCreateGlobalKeyCombinationHandler in
         * KeyCombination.kt.
         */
        val instances = mutableMapOf<Scene, GlobalKeyCombinationHandler>()
    }

    class KeyComboRunner(
        val scene: Scene,
        val keyCombo: KeyCombination,
        val handlers: Map<KeyCombination, List<KeyCombinationHandler>>
    ) : Runnable {

        private val logger by lazy {
            "${GlobalKeyCombinationHandler::class.qualifiedName}[${keyCombo.name}]".namedLogger()
        }

        override fun run() {
            logger.traceLog { "Running handler for Key Combination '${keyCombo.name}'" }
            // The copy keeps iteration stable if a handler adds or removes handlers while running.
            // Reversing gives the newest handler the first chance: with A then B on Ctrl+S, B runs
            // first, and A runs only if B returns false.
            handlers[keyCombo]?.toList()?.reversed()?.forEach {
                if (it.handle(scene)) {
                    logger.traceLog { "Handler '${it.name}' handled this Key Combination." }
                    return
                }
            }
        }
    }

    fun addHandler(handler: KeyCombinationHandler): Boolean {
        // Checked before getOrPut, which would otherwise create the entry and hide that the
        // combination is new.
        val isNew = handlers[handler.keyCombination] == null
        val list = handlers.getOrPut(handler.keyCombination) { mutableListOf() }
        // Duplicates are found through equals, which KeyCombinationHandler leaves as identity, so
        // only the same object is rejected.
        if (list.contains(handler)) return false
        val result = list.add(handler)
        if (isNew && result) {
            logger.traceLog { "Add KeyCombinationHandler to scene accelerators: $handler" }
            scene.accelerators[handler.keyCombination] = KeyComboRunner(scene, handler.keyCombination, handlers)
        }
        return result
    }

    fun removeHandler(handler: KeyCombinationHandler): Boolean {
        val list = handlers[handler.keyCombination]
        val result = list?.remove(handler) ?: false
        // result can only be true when a list was found, so list is non-null here.
        if (result && list!!.isEmpty()) {
            logger.traceLog { "Remove KeyCombination from scene accelerators: ${handler.keyCombination.name} (no handlers left)" }
            // remove hotkey
            scene.accelerators.remove(handler.keyCombination)
            handlers.remove(handler.keyCombination)
        }
        return result
    }

}
