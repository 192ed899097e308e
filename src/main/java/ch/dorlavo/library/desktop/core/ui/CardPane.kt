package ch.dorlavo.library.desktop.core.ui

import ch.dorlavo.library.desktop.core.util.namedLogger
import javafx.scene.control.Label
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox
import org.apache.logging.log4j.Logger

/**
 * Data Class holding a ux card, which has a fixed layout of header and a content pane. It also provides access
 * to the underlying header components.
 *
 * @property card The card
 * @property content The content pane of the card
 * @property header the header <code>HBox</code>
 * @property title The title <code>Label</code> inside of it
 * @property icon The title <code>Label</code> for the icon inside of it
 */
data class CardPane(
    val card: VBox,
    val content: VBox,
    val header: HBox,
    val title: Label,
    val icon: Label
) {

    companion object {
        internal val logger: Logger = "ch.dorlavo.library.desktop.core.ui.CardPane".namedLogger()

        /**
         * These names must match the selectors in the card stylesheet; renaming one here alone
         * breaks the styling.
         */
        const val CSS_CLASS = "ux-card"

        const val CSS_CLASS_SOLID = "solid"
        const val CSS_CLASS_TRANSPARENT = "transparent"

        const val CSS_HEADER = "header"
        const val CSS_CLASS_NO_BORDER = "no-border"
        const val CSS_HEADER_GREY = "grey"
        const val CSS_HEADER_CUTOUT = "cutout"

        const val CSS_TITLE = "title"
        const val CSS_ICON = "icon"
        const val CSS_CONTENT = "content"

        const val CSS_PSEUDO_CLASS_ROUNDED = "rounded"

        /**
         * Keys into a node's properties map; they must stay unique so other entries on the same
         * node are not overwritten.
         */
        const val PROPERTY_PARENT_SUB = "CardPane.parent.subscription"

        const val PROPERTY_THEME_SUB = "CardPane.theme.subscription"
        const val PROPERTY_THEME_FIRST_RUN = "CardPane.theme.firstRun"
    }
}
