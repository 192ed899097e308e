package ch.dorlavo.library.desktop.core.ui.wizard

import ch.dorlavo.library.desktop.core.util.InjectionFacade

/**
 * Implemented by a [WizardPage] that needs the [Wizard]'s injection facade; the wizard fills [di].
 */
interface WizardPageDI {

	var di: InjectionFacade?
}
