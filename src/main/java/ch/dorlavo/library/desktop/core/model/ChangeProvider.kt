/*
 * Base class that keeps UUID-keyed listeners and calls each one with itself. observable builds
 * property delegates whose every write triggers notifyListener.
 */
package ch.dorlavo.library.desktop.core.model

import java.util.UUID
import kotlin.properties.Delegates
import kotlin.properties.ReadWriteProperty

abstract class ChangeProvider {

	protected val listener = mutableMapOf<UUID, (ChangeProvider) -> Unit>()

	var notify = true

	fun register(handler: ((ChangeProvider) -> Unit)): UUID {
		// An equal handler keeps its earlier UUID.
		val old = listener.filter { it.value == handler }.keys.firstOrNull()
		return if (old != null) {
			old
		} else {
			val uuid = UUID.randomUUID()
			listener[uuid] = handler
			uuid
		}
	}

	fun unregister(uuid: UUID) {
		listener.remove(uuid)
	}

	fun notifyListener(force: Boolean = false) {
		// Setting notify to false mutes notifications unless force is passed.
		if (notify || force) listener.values.forEach { it.invoke(this) }
	}

	inline fun <T> observable(
		initialValue: T,
		force: Boolean = false
	): ReadWriteProperty<Any?, T> =
		Delegates.observable(initialValue) { _, _, _ -> notifyListener(force) }

}
