package ch.dorlavo.library.desktop.core.ui.wizard

import javafx.beans.value.ObservableValue

/**
 * Implemented by a [WizardPage] that runs its own actions before the wizard moves, or names its buttons.
 * An action returning false cancels the move.
 */
interface WizardOverride {

	val onNext: (suspend () -> Boolean)?
		get() = null

	val onPrevious: (suspend () -> Boolean)?
		get() = null

	val onClose: (suspend () -> Boolean)?
		get() = null

	val nextTitle: ObservableValue<String>?
		get() = null

	val previousTitle: ObservableValue<String>?
		get() = null

	val closeTitle: ObservableValue<String>?
		get() = null
}
