/*
 * Builds collapsible panes, either standalone or attached to a parent. The extension version
 * leaves all setup to createCollapsiblePane and then tries to add the result as a child. Setup
 * runs in a set order: title, collapse flag, header extras, then body.
 */
package ch.dorlavo.library.desktop.core.ui.collapsible

import ch.dorlavo.library.desktop.core.fx.addChildIfPossible

import javafx.beans.property.StringProperty
import javafx.event.EventTarget
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane

/*
	Builds a collapsible pane with an optional title (plain text or bound property), optional
	extra header content and a body supplied by contentOp.
 */
fun createCollapsiblePane(
	titleText: String? = null, titleTextProperty: StringProperty? = null,
	preventCollapse: Boolean = false,
	additionalContentOp: (HBox.() -> Unit)? = null,
	contentOp: (CollapsiblePane.() -> Pane)
): CollapsiblePane {
	val pane = CollapsiblePane()

	if (titleText != null) pane.title.text = titleText
	if (titleTextProperty != null) pane.titleTextProperty().bind(titleTextProperty)

	pane.preventCollapse = preventCollapse

	if (additionalContentOp != null) pane.additionalContentBox.additionalContentOp()

	// contentOp runs last and receives the configured pane, so it can read the title and flag
	// already set.
	pane.content = contentOp(pane)

	return pane
}

fun EventTarget.collapsiblePane(
	titleText: String? = null, titleTextProperty: StringProperty? = null,
	preventCollapse: Boolean = false,
	additionalContentOp: (HBox.() -> Unit)? = null,
	contentOp: (CollapsiblePane.() -> Pane)
): CollapsiblePane {
	val pane = createCollapsiblePane(titleText, titleTextProperty, preventCollapse, additionalContentOp, contentOp)

	// The pane is returned whether or not it was added.
	addChildIfPossible(pane)

	return pane
}
