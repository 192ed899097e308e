/*
 * Gives scenes extension functions, plus app-wide variants, over
 * GlobalKeyCombinationHandler.instances. Registering or adding creates a scene's handler on
 * demand. Unregistering and removing act only on scenes that already have one. The variants
 * without a scene reach only scenes already in that map.
 */
package ch.dorlavo.library.desktop.core.ui.keys

import javafx.scene.Scene

/**
 * Register custom key combination handlers.
 */
fun Scene.registerKeyCombinationHandler(vararg handlers: KeyCombinationHandler) {
    val handler = getOrCreateGlobalKeyCombinationHandler(this)
    handlers.forEach {
        handler.addHandler(it)
    }
}

fun Scene.unregisterKeyCombinationHandler(vararg handlers: KeyCombinationHandler) {
    val handler = GlobalKeyCombinationHandler.instances[this] ?: return
    // Calling with no handlers clears everything for the scene.
    if (handlers.isEmpty()) {
        handler.removeAllHandlers()
        return
    }
    handlers.forEach {
        handler.removeHandler(it)
    }
}

private fun getOrCreateGlobalKeyCombinationHandler(scene: Scene) = GlobalKeyCombinationHandler.instances
    .getOrPut(scene) { GlobalKeyCombinationHandler(scene, emptyList()) }

/*
* Add a handler to the general scene key combination handler.
*/
fun Scene.addKeyCombinationHandler(handler: KeyCombinationHandler) =
    getOrCreateGlobalKeyCombinationHandler(this).addHandler(handler)

/**
 * Only scenes already registered receive the handler; scenes created later do not.
 */
fun addKeyCombinationHandler(handler: KeyCombinationHandler) =
    GlobalKeyCombinationHandler.instances.forEach { it.value.addHandler(handler) }

/**
 * Returns false when the scene has no handler yet.
 */
fun Scene.removeKeyCombinationHandler(handler: KeyCombinationHandler) =
    GlobalKeyCombinationHandler.instances[this]?.removeHandler(handler) ?: false

fun removeKeyCombinationHandler(handler: KeyCombinationHandler) =
    GlobalKeyCombinationHandler.instances.forEach { it.value.removeHandler(handler) }
