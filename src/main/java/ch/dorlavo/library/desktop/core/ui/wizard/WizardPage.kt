package ch.dorlavo.library.desktop.core.ui.wizard

import ch.dorlavo.library.desktop.core.util.Disposable
import javafx.beans.binding.BooleanExpression
import javafx.beans.property.BooleanProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.scene.Node

/**
 * A page of a [Wizard]. Only [previous], [next] and [root] have to be given.
 */
interface WizardPage : Disposable {

	/** The page Back goes to; [DefaultWizardPages.NONE] for none. */
	val previous: WizardPages

	/** The page Next goes to; [DefaultWizardPages.NONE] for none. */
	val next: WizardPages

	/** Set to the previous page's [output] when this page is shown. */
	var input: Any?
		get() = null
		set(_) {}

	val output: Any?
		get() = null

	/** The node shown in the wizard's content. */
	val root: Node

	/** Next, and Close on the last page, stay disabled while this is false. */
	val ready: BooleanExpression
		get() = SimpleBooleanProperty(true)

	/** Back stays disabled while this is false; null keeps it enabled. */
	val allowToGoBack: BooleanExpression?
		get() = null

	/** The wizard goes next when this turns true, and sets it back to false when the page is left. */
	val triggerNext: BooleanProperty?
		get() = null

	/** Called when the language changes and when the page is shown. */
	fun updateText() {}

	override fun dispose() {}
}
