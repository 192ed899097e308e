/*
 * Implements an animated on/off toggle switch as a JavaFX Region drawn from a rounded track
 * rectangle and a thumb pane that slides across it. One private progress value between 0 and 1
 * drives every visual: the thumb position, the thumb scale, the track colour blend and the
 * cross-fade between optional on and off thumb nodes. Changes to the selected property start a
 * Transition that moves this progress, and each progress change redraws through updateVisuals. A
 * builder extension at the end creates a switch, adds it to a parent and applies styling defaults.
 */
package ch.dorlavo.uxtest.ui.animation

import ch.dorlavo.library.desktop.core.fx.addChildIfPossible
import ch.dorlavo.library.desktop.core.ui.Theming
import javafx.animation.Interpolator
import javafx.animation.Transition
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleDoubleProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.event.EventTarget
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.layout.Background
import javafx.scene.layout.BackgroundFill
import javafx.scene.layout.CornerRadii
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.paint.Color
import javafx.scene.shape.Rectangle
import javafx.util.Duration

/**
 * Toggles its own selection on mouse click unless disabled, and exposes each style setting as an
 * observable property with a plain Kotlin accessor.
 */
class Switch : Region() {
    val trackOnColorProperty = SimpleObjectProperty(Color.web("#4cd964"))
    var trackOnColor: Color
        get() = trackOnColorProperty.get()
        set(value) { trackOnColorProperty.set(value) }

    val trackOffColorProperty = SimpleObjectProperty(Color.web("#e5e5ea"))
    var trackOffColor: Color
        get() = trackOffColorProperty.get()
        set(value) { trackOffColorProperty.set(value) }

    val trackDisabledColorProperty = SimpleObjectProperty(Color.web("#f2f2f7"))
    var trackDisabledColor: Color
        get() = trackDisabledColorProperty.get()
        set(value) { trackDisabledColorProperty.set(value) }

    val thumbColorProperty = SimpleObjectProperty(Color.WHITE)
    var thumbColor: Color
        get() = thumbColorProperty.get()
        set(value) { thumbColorProperty.set(value) }

    val thumbDisabledColorProperty = SimpleObjectProperty(Color.web("#ffffff"))
    var thumbDisabledColor: Color
        get() = thumbDisabledColorProperty.get()
        set(value) { thumbDisabledColorProperty.set(value) }

    val borderColorProperty = SimpleObjectProperty(Color.TRANSPARENT)
    var borderColor: Color
        get() = borderColorProperty.get()
        set(value) { borderColorProperty.set(value) }

    val borderDisabledColorProperty = SimpleObjectProperty(Color.TRANSPARENT)
    var borderDisabledColor: Color
        get() = borderDisabledColorProperty.get()
        set(value) { borderDisabledColorProperty.set(value) }

    /**
     * The default of 15 is half the default height of 30, so the track ends are full semicircles.
     */
    val borderRadiusProperty = SimpleDoubleProperty(15.0)
    var borderRadius: Double
        get() = borderRadiusProperty.get()
        set(value) { borderRadiusProperty.set(value) }

    val borderWidthProperty = SimpleDoubleProperty(1.0)
    var borderWidth: Double
        get() = borderWidthProperty.get()
        set(value) { borderWidthProperty.set(value) }

    val selectedProperty = SimpleBooleanProperty(false)
    var isSelected: Boolean
        get() = selectedProperty.get()
        set(value) { selectedProperty.set(value) }

    val animationDurationProperty = SimpleObjectProperty(Duration.millis(200.0))
    var animationDuration: Duration
        get() = animationDurationProperty.get()
        set(value) { animationDurationProperty.set(value) }

    val thumbOnNodeProperty = SimpleObjectProperty<Node?>()
    var thumbOnNode: Node?
        get() = thumbOnNodeProperty.get()
        set(value) { thumbOnNodeProperty.set(value) }

    val thumbOffNodeProperty = SimpleObjectProperty<Node?>()
    var thumbOffNode: Node?
        get() = thumbOffNodeProperty.get()
        set(value) { thumbOffNodeProperty.set(value) }

    val thumbOnScaleProperty = SimpleDoubleProperty(1.0)
    var thumbOnScale: Double
        get() = thumbOnScaleProperty.get()
        set(value) { thumbOnScaleProperty.set(value) }

    val thumbOffScaleProperty = SimpleDoubleProperty(1.0)
    var thumbOffScale: Double
        get() = thumbOffScaleProperty.get()
        set(value) { thumbOffScaleProperty.set(value) }

    /**
     * The track fills the whole region, and the thumb sits above it because it is added to the
     * children after the track.
     */
    private val track = Rectangle()
    private val thumb = StackPane()
    private val thumbContentContainer = StackPane()

    /**
     * Ranges from 0 (off) to 1 (on), and every redraw reads it.
     */
    private val transitionProgress = SimpleDoubleProperty(0.0)
    /**
     * Kept so that a new toggle or a non-animated set can stop a transition that is still running.
     */
    private var currentTransition: Transition? = null

    init {
        thumb.children.add(thumbContentContainer)
        children.addAll(track, thumb)

        prefWidth = 50.0
        prefHeight = 30.0

        // Double.NEGATIVE_INFINITY is the value of Region.USE_PREF_SIZE, so the minimum and
        // maximum sizes both follow the preferred size of 50 by 30.
        minWidth = Double.NEGATIVE_INFINITY
        minHeight = Double.NEGATIVE_INFINITY
        maxWidth = Double.NEGATIVE_INFINITY
        maxHeight = Double.NEGATIVE_INFINITY

        // Fires only on a real change, so setting the value it already holds starts no animation.
        selectedProperty.addListener { _, _, newValue ->
            animateToState(newValue)
        }

        disabledProperty().addListener { _, _, _ ->
            updateVisuals()
        }

        setOnMouseClicked {
            if (!isDisabled) {
                isSelected = !isSelected
            }
        }

        // Matches the progress to the initial state, because the selection listener only reacts to
        // later changes.
        transitionProgress.value = if (isSelected) 1.0 else 0.0

        // Does nothing here while the region still has zero size, and the first real drawing comes
        // from layoutChildren.
        updateVisuals()

        transitionProgress.addListener { _, _, _ -> updateVisuals() }

        trackOnColorProperty.addListener { _, _, _ -> updateVisuals() }
        trackOffColorProperty.addListener { _, _, _ -> updateVisuals() }
        trackDisabledColorProperty.addListener { _, _, _ -> updateVisuals() }

        thumbColorProperty.addListener { _, _, _ -> updateVisuals() }
        thumbDisabledColorProperty.addListener { _, _, _ -> updateVisuals() }

        borderColorProperty.addListener { _, _, _ -> updateVisuals() }
        borderDisabledColorProperty.addListener { _, _, _ -> updateVisuals() }
        borderRadiusProperty.addListener { _, _, _ -> updateVisuals() }
        borderWidthProperty.addListener { _, _, _ -> updateVisuals() }

        thumbOnScaleProperty.addListener { _, _, _ -> updateVisuals() }
        thumbOffScaleProperty.addListener { _, _, _ -> updateVisuals() }

        thumbOnNodeProperty.addListener { _, _, _ -> updateThumbContent() }
        thumbOffNodeProperty.addListener { _, _, _ -> updateThumbContent() }
    }

    private fun updateVisuals() {
        // Skipping an unsized region avoids a negative thumb travel and a degenerate track.
        if (width <= 0.0 || height <= 0.0) return

        val progress = transitionProgress.value
        val isDisabled = isDisabled

        // A disabled switch uses a flat colour in any state, and the on/off blend applies only
        // while enabled.
        val targetTrackColor = if (isDisabled) {
            trackDisabledColor
        } else {
            interpolateColor(trackOffColor, trackOnColor, progress)
        }

        track.fill = targetTrackColor
        track.stroke = if (isDisabled) borderDisabledColor else borderColor
        track.strokeWidth = borderWidth
        // Arc width and height are diameters, so the radius is doubled.
        track.arcWidth = borderRadius * 2
        track.arcHeight = borderRadius * 2
        track.width = width
        track.height = height

        // Caps the thumb's corner radius at half the height, so with a height of 20 and a radius
        // of 15 the thumb uses 10 and stays round.
        val radius = if (borderRadius >= height / 2) height / 2 else borderRadius

        thumb.background = Background(
            BackgroundFill(
                if (isDisabled) thumbDisabledColor else thumbColor,
                CornerRadii(radius), Insets.EMPTY
            )
        )

        // Leaves a 2 px margin on each side, so a height of 30 gives a 26 px thumb.
        val thumbSize = (height - 4).coerceAtLeast(0.0)
        thumb.resize(thumbSize, thumbSize)

        val startX = 2.0
        // With a width of 50 and a thumb of 26 the end is 22, so a progress of 0.5 puts the thumb
        // at 2 + 0.5 × 20 = 12.
        val endX = width - thumbSize - 2.0
        val currentX = startX + progress * (endX - startX)
        thumb.relocate(currentX, 2.0)

        // Blends linearly between the two scales, so with 0.6 off and 0.9 on a progress of 0.5
        // gives 0.75. JavaFX scales around the node's centre, so the thumb stays centred on its
        // slot.
        val currentScale = thumbOffScale + progress * (thumbOnScale - thumbOffScale)
        thumb.scaleX = currentScale
        thumb.scaleY = currentScale

        // Cross-fades the optional nodes so that exactly one is fully visible at either end.
        thumbOnNode?.opacity = progress
        thumbOffNode?.opacity = 1.0 - progress
    }

    /**
     * Rebuilds the container from scratch, so replacing a node removes the previous one. The off
     * node is added last and drawn above the on node.
     */
    private fun updateThumbContent() {
        thumbContentContainer.children.clear()

        val onNode = thumbOnNode
        val offNode = thumbOffNode

        if (onNode != null) {
            // Sets opacity at once, because a node assigned between frames would otherwise wait
            // for the next progress change.
            onNode.opacity = transitionProgress.value
            thumbContentContainer.children.add(onNode)
            StackPane.setAlignment(onNode, Pos.CENTER)
        }
        if (offNode != null) {
            offNode.opacity = 1.0 - transitionProgress.value
            thumbContentContainer.children.add(offNode)
            StackPane.setAlignment(offNode, Pos.CENTER)
        }
    }

    /**
     * Lets callers choose between the animated path through the listener and an immediate jump.
     */
    fun setSelected(value: Boolean, animated: Boolean) {
        if (animated) {
            isSelected = value
        } else {
            isSelected = value
            // Changing the selection starts an animation through the listener; stop it and jump to the end state
            currentTransition?.stop()
            transitionProgress.value = if (value) 1.0 else 0.0
            updateVisuals()
        }
    }

    /**
     * Starts from the current progress, so reversing halfway continues from that point. For
     * example, returning from 0.4 to 0 at frac 0.5 gives 0.2. The full duration is used whatever
     * the remaining distance.
     */
    private fun animateToState(on: Boolean) {
        currentTransition?.stop()

        val target = if (on) 1.0 else 0.0

        val transition = object : Transition() {
            // Captured once when the transition is built, so later progress writes do not shift
            // the starting point.
            private val startProgress = transitionProgress.value

            init {
                cycleDuration = animationDuration
                interpolator = Interpolator.EASE_BOTH
            }

            override fun interpolate(frac: Double) {
                transitionProgress.value = startProgress + (target - startProgress) * frac
            }
        }
        currentTransition = transition
        transition.play()
    }

    /**
     * Blends each RGBA channel linearly. Clamping keeps values inside the 0 to 1 range that the
     * Color constructor requires, since a progress outside that range would otherwise make it
     * throw.
     */
    private fun interpolateColor(from: Color, to: Color, progress: Double): Color {
        val r = from.red + (to.red - from.red) * progress
        val g = from.green + (to.green - from.green) * progress
        val b = from.blue + (to.blue - from.blue) * progress
        val a = from.opacity + (to.opacity - from.opacity) * progress
        return Color(r.coerceIn(0.0, 1.0), g.coerceIn(0.0, 1.0), b.coerceIn(0.0, 1.0), a.coerceIn(0.0, 1.0))
    }

    /**
     * Redraws on each layout pass, so the track and thumb follow resizes and receive their first
     * size here.
     */
    override fun layoutChildren() {
        super.layoutChildren()
        track.width = width
        track.height = height
        track.arcWidth = borderRadius * 2
        track.arcHeight = borderRadius * 2

        updateVisuals()
    }
}

/**
 * A null scale or colour argument leaves the Switch's own default in place. Passing true for
 * isSelected animates from off, because the selection listener handles that change.
 */
fun EventTarget.`switch`(isSelected: Boolean = false,
                            thumbOffScale: Double? = .6,
                            thumbOnScale: Double? = .9,
                            trackOnColor: Color? = Theming.colorSpeed,
                            trackDisabledColor: Color? = Color.web("#878787"),
                            op: Switch.() -> Unit = {}
): Switch {
    val node = Switch()
    addChildIfPossible(node)
    op(node)
    // The explicit arguments are applied after op, so they take precedence
    node.isSelected = isSelected
    thumbOffScale?.also { node.thumbOffScale = it }
    thumbOnScale?.also { node.thumbOnScale = it }
    trackOnColor?.also { node.trackOnColor = it }
    trackDisabledColor?.also { node.trackDisabledColor = it }
    return node
}
