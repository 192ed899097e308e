/*
 * Binds event types to key combinations on whatever scene the overlay shows. registerEvents
 * subscribes to the overlay's scene property, and each non-null scene gets one handler per event
 * type. Each handler publishes its event type through the EventDispatcher. unregisterEvents
 * removes the remembered handlers, drops the subscription and clears the weak reference. After
 * that, registerEvents returns at once.
 */
package ch.dorlavo.library.desktop.core.ui.keys

import ch.dorlavo.library.desktop.core.event.EventDispatcher
import ch.dorlavo.library.desktop.core.model.AppDataCore
import ch.dorlavo.library.desktop.core.util.Subscription
import ch.dorlavo.library.desktop.core.util.subscribeCompat

import java.lang.ref.WeakReference

import javafx.scene.Scene
import javafx.scene.input.KeyCombination

class KeyEventDispatcher private constructor(
    private val appData: AppDataCore<*>,
    private val dispatcher: WeakReference<EventDispatcher?>
) {

    companion object {
        /**
         * Each call builds a new instance; nothing is cached.
         */
        fun getInstance(appData: AppDataCore<*>, dispatcher: EventDispatcher?): KeyEventDispatcher {
            return KeyEventDispatcher(
                appData = appData,
                dispatcher = WeakReference(dispatcher)
            )
        }
    }

    interface IKeyEventType {
        val keyCombo: KeyCombination
        val displayName: String
        val allowToIgnoreKeyBindings: Boolean

        /**
         * Each call returns a new object, so addHandler's identity check never treats it as a
         * duplicate of an earlier one.
         */
        fun getKeyCombinationHandler(appData: AppDataCore<*>, dispatcher: EventDispatcher): KeyCombinationHandler {
            return object : KeyCombinationHandler() {

                override val keyCombination = keyCombo
                override val name = displayName

                override fun handle(scene: Scene): Boolean {
                    // When ignoring is allowed and appData.ignoreKeyBindings is set, this returns
                    // false, so older handlers for the same keys still run. Otherwise it publishes
                    // and consumes the keys.
                    return if (allowToIgnoreKeyBindings) {
                        if (!appData.ignoreKeyBindings)
                            doHandle()
                        else
                            false
                    } else
                        doHandle()
                }

                private fun doHandle(): Boolean {
                    dispatcher.publish(this@IKeyEventType)
                    return true
                }
            }
        }
    }

    private var sceneSub: Subscription? = null
    /**
     * Handlers accepted by some scene, kept so unregisterEvents can take them back out.
     */
    private val handlers = mutableListOf<KeyCombinationHandler>()

    fun unregisterEvents() {
        handlers.forEach {
            // The top-level variant removes the handler from every known scene, not only the one
            // it was added to.
            removeKeyCombinationHandler(it)
        }
        handlers.clear()
        sceneSub?.unsubscribe()
        sceneSub = null
        dispatcher.clear()
    }

    fun registerEvents(vararg keyEvents: IKeyEventType) {
        // Nothing is registered once the dispatcher is collected or cleared by unregisterEvents.
        val dispatcher = this.dispatcher.get() ?: return
        val overlay = appData.overlay
        val sceneProperty = overlay?.sceneProperty()
        // Without an overlay or scene property there is no subscription, and no handlers are
        // added.
        sceneSub = if (overlay == null || sceneProperty == null) {
            null
        } else {
            sceneProperty.subscribeCompat { scene ->
                if (scene == null)
                    return@subscribeCompat

                keyEvents.forEach { keyEvent ->
                    val keyHandler = keyEvent.getKeyCombinationHandler(appData, dispatcher)

                    // keyHandler is a fresh object, so this is true whenever the scene accepts it.
                    val isAdded = scene.addKeyCombinationHandler(keyHandler)
                    if (isAdded)
                        handlers.add(keyHandler)
                }
            }
        }
    }

}
