package ch.dorlavo.uxtest.ui.animation

import ch.dorlavo.library.desktop.core.fx.addChildIfPossible
import ch.dorlavo.library.desktop.core.ui.Theming
import javafx.event.EventTarget
import javafx.scene.paint.Color

/**
 * isSelected cannot be null, so a selection made inside op is always replaced.
 */
fun EventTarget.`switch`(isSelected: Boolean = false,
                            thumbOffScale: Double? = .6,
                            thumbOnScale: Double? = .9,
                            trackOnColor: Color? = Theming.getColorSpeed(),
                            trackDisabledColor: Color? = Color.web("#878787"),
                            op: Switch.() -> Unit = {}
): Switch {
    val node = Switch()
    addChildIfPossible(node)
    op(node)
    // The explicit arguments are applied after op, so they take precedence
    node.isSelected = isSelected
    // A null argument skips its setter, so the value from op or the Switch default stays.
    thumbOffScale?.also { node.thumbOffScale = it }
    thumbOnScale?.also { node.thumbOnScale = it }
    trackOnColor?.also { node.trackOnColor = it }
    trackDisabledColor?.also { node.trackDisabledColor = it }
    return node
}
