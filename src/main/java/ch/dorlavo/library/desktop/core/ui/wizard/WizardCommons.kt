/*
 * Creates a page header: a padded VBox holding an empty header label and an empty wrapping
 * description label, returned together in a PageTitleContainer so callers can fill in the text
 * later.
 */
package ch.dorlavo.library.desktop.core.ui.wizard

import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.setPaddingAll
import javafx.scene.control.Label
import javafx.scene.layout.VBox

fun buildPageTitle(): PageTitleContainer {
	val title: Label
	val description: Label
	val box = VBox(10.0).apply {
		styleClass += "pageTitle"
		setPaddingAll( 10.0)
		title = label {
			styleClass += "textHeader"
		}
		description = label {
			styleClass += "textDescription"
			isWrapText = true
		}
	}

	return PageTitleContainer(box, title, description)
}
