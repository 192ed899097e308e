package ch.dorlavo.library.desktop.core.ui.dialog

import javafx.animation.FadeTransition
import javafx.event.EventHandler
import javafx.geometry.Pos
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.util.Duration

/**
 * A plain dialog shown as an overlay over the children of a [StackPane] (see [show]).
 * It fires [SimpleDialogEvent]s to its own event handlers when shown and closed.
 *
 * [isDraggable], [isResizableDialog] and [isUseDecoration] only hold their value: this dialog is
 * never dragged, resized or decorated.
 */
class SimpleDialog : StackPane() {

    enum class AnimationStrategy {
        NONE,
        FADE
    }

    enum class SizingStrategy {
        USE_PREF_SIZE
    }

    var animationDuration: Duration = Duration.millis(125.0)
    var animationStrategy = AnimationStrategy.NONE
    var dialogPosition: Pos = Pos.CENTER
    var isDraggable = false
    var isOverlayClose = false
    var isResizableDialog = false
    var sizingStrategy = SizingStrategy.USE_PREF_SIZE
    var isUseDecoration = false
    var isModal = true

    /**
     * The content of this dialog, the only child of the overlay.
     */
    var content: Region? = null
        set(value) {
            field = value
            children.setAll(listOfNotNull(value))
        }

    /**
     * The [StackPane] this dialog is shown on, set by [show].
     */
    private var container: StackPane? = null

    init {
        // Only a click on the overlay itself is outside the content: the content and its children
        // are the target of clicks within the content's bounds.
        onMouseClicked = EventHandler { if (isOverlayClose && it.target === this) close() }
    }

    /**
     * Shows this dialog over the other children of the [container] and fires
     * [SimpleDialogEvent.BEFORE_SHOW], then [SimpleDialogEvent.OPENED] once faded in.
     */
    fun show(container: StackPane) {
        this.container = container
        content?.let {
            StackPane.setAlignment(it, dialogPosition)
            if (sizingStrategy == SizingStrategy.USE_PREF_SIZE) {
                it.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE)
                it.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE)
            }
        }
        // The overlay fills the container. Picking on its bounds catches all mouse input outside
        // the content, so nothing beneath receives it.
        isPickOnBounds = isModal
        opacity = if (animationStrategy == AnimationStrategy.FADE) 0.0 else 1.0
        // Added last, so it lies over the container's other children.
        container.children += this
        fireEvent(SimpleDialogEvent(SimpleDialogEvent.BEFORE_SHOW))
        animate(show = true) { fireEvent(SimpleDialogEvent(SimpleDialogEvent.OPENED)) }
    }

    /**
     * Closes this dialog (fading out if applicable), removes it from its container and fires
     * [SimpleDialogEvent.CLOSED].
     */
    fun close() {
        animate(show = false) {
            container?.children?.remove(this)
            container = null
            fireEvent(SimpleDialogEvent(SimpleDialogEvent.CLOSED))
        }
    }

    /**
     * Fades this dialog in or out according to the [animationStrategy], then runs [onFinish].
     */
    private fun animate(show: Boolean, onFinish: () -> Unit) {
        if (animationStrategy == AnimationStrategy.NONE) {
            onFinish()
            return
        }
        val transition = FadeTransition(animationDuration, this)
        transition.fromValue = if (show) 0.0 else 1.0
        transition.toValue = if (show) 1.0 else 0.0
        transition.onFinished = EventHandler { onFinish() }
        transition.playFromStart()
    }

}
