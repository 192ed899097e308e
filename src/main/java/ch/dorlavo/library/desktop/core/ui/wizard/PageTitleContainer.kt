/*
 * Groups a page header box with its title and description labels.
 */
package ch.dorlavo.library.desktop.core.ui.wizard

import javafx.scene.control.Label
import javafx.scene.layout.VBox

data class PageTitleContainer(
	val container: VBox,
	val title: Label,
	val description: Label
)
