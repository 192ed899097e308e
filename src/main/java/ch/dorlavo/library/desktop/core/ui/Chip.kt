/*
 * Builds chip-styled buttons: Chip wraps a new Button and ToggleChip wraps a new ToggleButton, and
 * both pass through toChip for the shared look. toChip adds the chip style class, an optional
 * rounded shape, text, an action-hint icon and one coloring pseudo-class. ToggleChip then runs
 * addToggleBehaviour, which keeps the secondary style class in sync with the selected state
 * through a subscription stored in the node's properties.
 */
package ch.dorlavo.library.desktop.core.ui

import ch.dorlavo.library.desktop.core.util.subscribeCompat
import javafx.css.PseudoClass
import javafx.scene.control.Button
import javafx.scene.control.ButtonBase
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Label
import javafx.scene.control.ToggleButton
import javafx.scene.control.ToggleGroup
import javafx.scene.paint.Color
import javafx.scene.shape.Rectangle
import org.kordamp.ikonli.Ikon

private const val STYLE_CLASS = "chip"
private const val STYLE_CLASS_ACTION_HINT = "action-hint"
private const val STYLE_CLASS_SECONDARY = "secondary"

fun Chip(
    text: String? = null,
    textColor: Color = Theming.colorIcon,
    actionHint: Ikon? = null,
    actionHintPosition: ContentDisplay = ContentDisplay.LEFT,
    coloring: PseudoClass = ChipPseudoClasses.ITR,
    shapeIsRoundedRectangle: Boolean = defaultShapeIsRoundedRectangle,
): Button = Button().toChip(text, textColor, actionHint, actionHintPosition, coloring, shapeIsRoundedRectangle)

fun ToggleChip(
    text: String? = null,
    textColor: Color = Theming.colorIcon,
    actionHint: Ikon? = null,
    actionHintPosition: ContentDisplay = ContentDisplay.LEFT,
    coloring: PseudoClass = ChipPseudoClasses.ITR,
    shapeIsRoundedRectangle: Boolean = defaultShapeIsRoundedRectangle,
    toggleGroup: ToggleGroup? = null,
): ToggleButton {
    return ToggleButton()
        .toChip(text, textColor, actionHint, actionHintPosition, coloring, shapeIsRoundedRectangle)
        .addToggleBehaviour(toggleGroup)
}

private fun <T : ButtonBase> T.toChip(
    text: String? = null,
    textColor: Color = Theming.colorIcon,
    actionHint: Ikon? = null,
    actionHintPosition: ContentDisplay = ContentDisplay.LEFT,
    coloring: PseudoClass = ChipPseudoClasses.ITR,
    shapeIsRoundedRectangle: Boolean = defaultShapeIsRoundedRectangle,
): T {

    this.styleClass.add(STYLE_CLASS)

    // Each arc is bound to the current height times the multiplier, so the rounding grows and
    // shrinks with the chip.
    if (shapeIsRoundedRectangle) {
        val r = Rectangle()
        r.widthProperty().bind(this.widthProperty())
        r.heightProperty().bind(this.heightProperty())
        r.arcHeightProperty().bind(this.heightProperty().multiply(defaultRoundedArcMultiplier))
        r.arcWidthProperty().bind(this.heightProperty().multiply(defaultRoundedArcMultiplier))

        this.shape = r
    }

    if (text != null) {
        this.text = text
        this.textFill = textColor
    }

    if (actionHint != null) {
        // The icon sits inside its own Label so the action-hint class can style it apart from the
        // chip text.
        Label().apply {
            styleClass.add(STYLE_CLASS_ACTION_HINT)
            graphic = createMaterialIcon(actionHint, 12, textColor)
            contentDisplay = ContentDisplay.GRAPHIC_ONLY
        }
            .also { this@toChip.graphic = it }

        // The hint must be shown next to the text, so positions hiding either part fall back to the right side
        contentDisplay = when (actionHintPosition) {
            ContentDisplay.TEXT_ONLY, ContentDisplay.GRAPHIC_ONLY -> ContentDisplay.RIGHT
            else -> actionHintPosition
        }
    }

    // Only turns the given pseudo-class on and never clears others, so each builder call adds one
    // coloring.
    this.pseudoClassStateChanged(coloring, true)

    return this
}

private fun <T : ToggleButton> T.addToggleBehaviour(
    toggleGroup: ToggleGroup? = null
): ToggleButton {
    // A new toggle starts unselected, so it starts with the secondary class before any change
    // event arrives.
    styleClass.add(STYLE_CLASS_SECONDARY)

    // The stored subscription marks the node as handled, so a repeated call does not attach a
    // second listener.
    if (this.properties[TOGGLE_CHIP_SUBSCRIPTION_PROPERTY] == null) {
        val subscription = this.selectedProperty().subscribeCompat { selected ->
            selected?.let {
                // The contains checks stop the class list, which allows duplicates, from gaining a
                // second secondary entry.
                if (selected && styleClass.contains(STYLE_CLASS_SECONDARY)) {
                    styleClass.remove(STYLE_CLASS_SECONDARY)
                }

                if (!selected && !styleClass.contains(STYLE_CLASS_SECONDARY)) {
                    styleClass.add(STYLE_CLASS_SECONDARY)
                }
            }
        }

        this.properties[TOGGLE_CHIP_SUBSCRIPTION_PROPERTY] = subscription
    }

    // A null group leaves any group already set on the button unchanged.
    if (toggleGroup != null) {
        this.toggleGroup = toggleGroup
    }

    return this
}

const val TOGGLE_CHIP_SUBSCRIPTION_PROPERTY = "toggleChip.subscription"
