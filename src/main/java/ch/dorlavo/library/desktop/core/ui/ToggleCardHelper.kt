/*
 * Expands and collapses card content panes under their headers, fading and resizing the content in
 * sequence while the header's icon label rotates at the same time. The final state is stored in
 * the content's properties under "hidden", and the height before an animated hide under "height",
 * so a later show can grow back to it. toggleCard can first close every other registered card
 * instantly, while show and hide force one direction. With adjustHeaderRadius set, the header
 * style is rewritten with top-only corner radii while open and all corners while closed, keeping
 * its "color" property appended.
 */
package ch.dorlavo.library.desktop.core.ui

import ch.dorlavo.library.desktop.core.ui.utils.ResizeHeightTransition
import javafx.animation.FadeTransition
import javafx.animation.ParallelTransition
import javafx.animation.RotateTransition
import javafx.animation.SequentialTransition
import javafx.scene.control.ScrollPane
import javafx.scene.input.MouseEvent
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox
import javafx.util.Duration

/**
 * scrollPane, when given, scrolls the header into view after an instant show or any finished
 * animation.
 */
class ToggleCardHelper(
    private val closeOtherCards: Boolean = true,
    private val adjustHeaderRadius: Boolean = true,
    private val scrollPane: ScrollPane? = null,
    val cards: MutableList<CardPane> = mutableListOf()
) {

    /**
     * Returns null when content is null or its fade is still running, otherwise whether the card
     * ends up open; the other cards are force-closed without animation.
     */
    fun toggleCard(event: MouseEvent?, header: HBox, content: VBox?, forceHide: Boolean? = null, noAnimation: Boolean = false): Boolean? {
        if (content == null) return null
        if (closeOtherCards) for (card in cards) if (header != card.header) toggleCardContent(event, card.header, card.content, true, true)
        return toggleCardContent(event, header, content, forceHide, noAnimation)
    }

    fun show(header: HBox, content: VBox, noAnimation: Boolean = false) = run {
        // The "hidden" flag is written when a change is done (an animation's end); until the
        // first one, visibility decides.
        val hidden = (content.properties["hidden"] as? Boolean) ?: !content.isVisible
        // An already open card is left untouched and reported as open.
        if (!hidden) true else toggleCardContent(null, header, content, false, noAnimation)
    }

    fun hide(header: HBox, content: VBox, noAnimation: Boolean = false) = toggleCardContent(null, header, content, true, noAnimation)

    /**
     * With forceHide null the current state is flipped: for example, "hidden" false gives hide
     * true.
     */
    fun toggleCardContent(event: MouseEvent?, header: HBox, content: VBox, forceHide: Boolean? = null, noAnimation: Boolean = false): Boolean? {
        // A partial opacity means a fade animation is still running
        if (content.opacity > 0.0 && content.opacity < 1.0) return null
        val hidden = (content.properties["hidden"] as? Boolean) ?: !content.isVisible

        val hide = forceHide?: !hidden
        // The icon may be absent; then no rotation is set or animated.
        val iconLabel = header.lookup("#icon-label")
        if (!hide) {
            content.isVisible = true
            content.isManaged = true
            if (noAnimation) {
                content.properties["hidden"] = false
                // An animated hide left the content faded out and at height 0: undo both.
                content.opacity = 1.0
                (content.properties["height"] as? Double)?.let { content.minHeight = it; content.prefHeight = it; content.maxHeight = it }
                iconLabel?.rotate = 0.0
                if (adjustHeaderRadius) {
                    val top = defaultCardCSSBackgroundRadiusTop
                    val style = header.properties["color"]?:""
                    header.style = "-fx-background-radius: $top; $style"
                }
                scrollPane?.let { it.ensureVisible(header) }
                return true
            }
        }
        // An instant hide records no height, so a later animated show falls back to 100.0 unless
        // an earlier animated hide stored one.
        if (hide && noAnimation) {
            content.isVisible = false
            content.isManaged = false
            content.properties["hidden"] = true
            iconLabel?.rotate = -90.0
            if (adjustHeaderRadius) {
                val all = defaultCardCSSBackgroundRadiusAll
                val style = header.properties["color"]?:""
                header.style = "-fx-background-radius: $all; $style"
            }
            return false
        }

        // Saved before shrinking to 0, so the matching show can restore it.
        if (hide) content.properties["height"] = content.height

        val duration = Duration.millis(125.0)
        val resizeTransition = ResizeHeightTransition(duration, content, if (hide) 0.0 else (content.properties["height"] as? Double)?: 100.0)
        val fadeTransition = FadeTransition(duration, content).apply {
            fromValue = content.opacity
            toValue = if (hide) 0.0 else 1.0
            // Pins the exact end opacity so the partial-opacity guard sees 0 or 1 afterwards.
            setOnFinished { content.opacity = if (hide) 0.0 else 1.0 }
        }
        val rotateTransition = iconLabel?.let {
            // Twice 125 ms, so the rotation spans both steps of the sequence.
            RotateTransition(duration.multiply(2.0), it).apply {
                fromAngle = if (hide) 0.0 else -90.0
                toAngle = if (hide) -90.0 else 0.0
            }
        }
        val sequenceTransition = SequentialTransition().apply {
            // Hiding fades out then shrinks; showing grows first, then fades in.
            if (hide) children.addAll(fadeTransition, resizeTransition)
            else children.addAll(resizeTransition, fadeTransition)
            // State is committed only here, so "hidden" keeps its old value while the animation
            // runs.
            setOnFinished {
                content.isVisible = !hide
                content.isManaged = !hide
                content.properties["hidden"] = hide
                if (adjustHeaderRadius) {
                    val radius = if (hide) defaultCardCSSBackgroundRadiusAll else defaultCardCSSBackgroundRadiusTop
                    val style = header.properties["color"]?:""
                    header.style = "-fx-background-radius: $radius; $style"
                }
                scrollPane?.let { it.ensureVisible(header) }
            }
        }

        ParallelTransition(sequenceTransition).apply {
            if (rotateTransition != null) children.add(rotateTransition)
            playFromStart()
        }

        event?.consume()
        // Reports the target state right away, before the animation completes.
        return !hide
    }
}
