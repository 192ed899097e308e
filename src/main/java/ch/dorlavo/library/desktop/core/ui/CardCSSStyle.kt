package ch.dorlavo.library.desktop.core.ui

/**
 * A style for the card.
 *
 * @property header The header background color
 * @property headerTitle The header title color
 * @property headerIcon The header icon color
 * @property content The content background color
 */
data class CardCSSStyle(
    val header: String,
    val headerTitle: String,
    val headerIcon: String,
    val content: String,
)
