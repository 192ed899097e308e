/*
 * Built-in WizardPages keys; Wizard uses NONE as its initial current-page value.
 */
package ch.dorlavo.library.desktop.core.ui.wizard

enum class DefaultWizardPages : WizardPages {

	NONE, DONE
}
