package ch.dorlavo.library.desktop.core.ui.wizard

/**
 * Names a wizard page; the caller's own enum implements it, as [DefaultWizardPages] does.
 */
interface WizardPages
