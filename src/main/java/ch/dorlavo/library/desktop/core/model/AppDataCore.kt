/*
 * Holds shared desktop application state: an observable overlay pane, host services, key-binding
 * flags and the current UI of type T. Assigning currentUI pushes the new value, possibly null, to
 * every registered OnCurrentUIChange handler. Registration hands back a UUID that
 * unregisterUIListener needs later.
 */
package ch.dorlavo.library.desktop.core.model

import ch.dorlavo.library.desktop.core.ui.OnCurrentUIChange
import ch.dorlavo.library.desktop.core.ui.UIType
import java.util.UUID
import javafx.application.HostServices
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.scene.layout.StackPane

open class AppDataCore<T : UIType> {

    private val overlayStack: ObjectProperty<StackPane> = SimpleObjectProperty(this, "overlayStack", null)
    var overlay: StackPane?
        get() = overlayStack.value
        set(value) {
            overlayStack.value = value
        }
    fun getOverlayProperty() = overlayStack

    var hostServices: HostServices? = null

    private val currentUIListener = mutableMapOf<UUID, OnCurrentUIChange<T>>()
    var currentUI: T? = null
        set(value) {
            // The value is stored before notifying, so handlers that read currentUI see the new
            // value. Handlers run on every assignment, even when the value is unchanged.
            field = value
            notifyUIListener(value)
        }

    fun registerUIListener(handler: OnCurrentUIChange<T>): UUID {
        // A handler equal to one already registered is not added twice; its existing UUID is
        // returned instead.
        val old = currentUIListener.filter { it.value == handler }.keys.firstOrNull()
        return if (old != null) {
            old
        } else {
            val uuid = UUID.randomUUID()
            currentUIListener[uuid] = handler
            uuid
        }
    }

    fun unregisterUIListener(uuid: UUID) {
        currentUIListener.remove(uuid)
    }

    private fun notifyUIListener(uiType: T?) {
        currentUIListener.values.forEach { it.onChange(uiType) }
    }

    var hasOtherInstance = false
    var ignoreKeyBindings = false

    /**
     * While ignoreKeyBindings is true, op is not run and the result is false.
     */
    fun ifNotIgnoreKeyBindings(op: () -> Boolean): Boolean {
        return if (!ignoreKeyBindings) {
            op()
        } else false
    }
}
