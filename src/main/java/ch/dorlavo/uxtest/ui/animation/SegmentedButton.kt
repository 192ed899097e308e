/*
 * Implements a segmented selector control that draws a rounded track, a highlight rectangle that
 * slides under the selected segment, and a row of clickable item panes on top. Any change to the
 * item list rebuilds every pane together with a per-item progress property that cross-fades that
 * item's normal and selected node. Selecting an item starts a Transition that moves highlightX and
 * highlightWidth and drives every progress value. Listeners on those two values push them into the
 * highlight rectangle. layoutChildren sizes the track and the row, then snaps the highlight to the
 * selected pane unless a transition is running, and the two builder functions create the control
 * and add items.
 */
package ch.dorlavo.uxtest.ui.animation

import ch.dorlavo.library.desktop.core.fx.attachTo
import ch.dorlavo.library.desktop.core.ui.Theming
import javafx.animation.Animation
import javafx.animation.Interpolator
import javafx.animation.Transition
import javafx.beans.InvalidationListener
import javafx.beans.property.DoubleProperty
import javafx.beans.property.SimpleDoubleProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.css.PseudoClass
import javafx.event.EventTarget
import javafx.geometry.Insets
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.paint.Color
import javafx.scene.shape.Rectangle
import javafx.scene.shape.StrokeType
import javafx.util.Duration
import kotlin.math.max

/**
 * The children are added as track, highlight, then the button row, so the highlight is painted
 * above the track and below the item content.
 */
class SegmentedButton<T> : Region() {

    /**
     * Items are plain classes, so they compare by identity; two items with equal values are still
     * distinct keys in the maps below. When node is set, text is ignored, and without a
     * selectedNode the same node stands for both states.
     */
    class Item<T>(
        val value: T,
        val text: String? = null,
        val node: Node? = null,
        val selectedNode: Node? = null,
    )

    companion object {
        /**
         * Set on a pane while its item is selected, so stylesheets can style the selected segment;
         * during an animation it flips once that item's progress passes 0.5.
         */
        private val SELECTED_PSEUDO_CLASS: PseudoClass = PseudoClass.getPseudoClass("selected")
    }

    /**
     * Every change to this list, including a single add, discards and rebuilds all panes through
     * rebuildUI.
     */
    public val items: ObservableList<Item<T>> = FXCollections.observableArrayList()
    /**
     * A non-null value starts an animated move. Null starts nothing, and the highlight only
     * collapses to zero width at the next layout pass.
     */
    public val selectedItemProperty = SimpleObjectProperty<Item<T>>()

    public var selectedItem: Item<T>?
        get() = selectedItemProperty.get()
        set(value) = selectedItemProperty.set(value)

    public val trackColorProperty = SimpleObjectProperty<Color>(Color.web("#e5e5ea"))
    public var trackColor: Color
        get() = trackColorProperty.get()
        set(value) = trackColorProperty.set(value)

    public val trackDisabledColorProperty =
        SimpleObjectProperty<Color>(Color.web("#f2f2f7"))
    public var trackDisabledColor: Color
        get() = trackDisabledColorProperty.get()
        set(value) = trackDisabledColorProperty.set(value)

    public val highlightColorProperty = SimpleObjectProperty<Color>(Color.WHITE)
    public var highlightColor: Color
        get() = highlightColorProperty.get()
        set(value) = highlightColorProperty.set(value)

    public val highlightDisabledColorProperty = SimpleObjectProperty<Color>(Color.web("#ffffff", 0.5))
    public var highlightDisabledColor: Color
        get() = highlightDisabledColorProperty.get()
        set(value) = highlightDisabledColorProperty.set(value)

    public val borderColorProperty = SimpleObjectProperty<Color>(Color.web("#d1d1d6"))
    public var borderColor: Color
        get() = borderColorProperty.get()
        set(value) = borderColorProperty.set(value)

    public val borderDisabledColorProperty =
        SimpleObjectProperty<Color>(Color.web("#e5e5ea"))
    public var borderDisabledColor: Color
        get() = borderDisabledColorProperty.get()
        set(value) = borderDisabledColorProperty.set(value)

    /**
     * Used as a radius, so every arc below is twice this value.
     */
    public val borderRadiusProperty = SimpleDoubleProperty(8.0)
    public var borderRadius: Double
        get() = borderRadiusProperty.get()
        set(value) = borderRadiusProperty.set(value)

    public val borderWidthProperty = SimpleDoubleProperty(1.0)
    public var borderWidth: Double
        get() = borderWidthProperty.get()
        set(value) = borderWidthProperty.set(value)

    /**
     * Read only when a transition starts, so a change does not affect a running animation and does
     * not trigger updateVisuals.
     */
    public val animationDurationProperty = SimpleObjectProperty<Duration>(Duration.millis(250.0))
    public var animationDuration: Duration
        get() = animationDurationProperty.get()
        set(value) = animationDurationProperty.set(value)

    public val textColorProperty = SimpleObjectProperty<Color>(Color.BLACK)
    public var textColor: Color
        get() = textColorProperty.get()
        set(value) = textColorProperty.set(value)

    public val selectedTextColorProperty = SimpleObjectProperty<Color>(Color.BLACK)
    public var selectedTextColor: Color
        get() = selectedTextColorProperty.get()
        set(value) = selectedTextColorProperty.set(value)

    private val track = Rectangle()
    private val highlight = Rectangle()
    private val buttonsContainer = HBox()
    /**
     * itemViews and selectionProgressMap are both keyed by item and are cleared and refilled
     * together in rebuildUI.
     */
    private val itemViews = mutableMapOf<Item<T>, StackPane>()

    /**
     * Current highlight geometry, written by transitions, by setSelectedItem and by
     * layoutChildren; their listeners copy it into the highlight rectangle.
     */
    private val highlightX = SimpleDoubleProperty(0.0)
    private val highlightWidth = SimpleDoubleProperty(0.0)
    private val selectionProgressMap = mutableMapOf<Item<T>, DoubleProperty>()
    /**
     * Only one transition drives the highlight at a time, since each new one stops the previous
     * one, and layoutChildren checks its status so it does not overwrite the animated position.
     */
    private var currentTransition: Transition? = null

    init {
        styleClass.add("segmented-button-container")
        track.styleClass.add("segmented-button-track")
        highlight.styleClass.add("segmented-button-highlight")
        buttonsContainer.styleClass.add("segmented-button-box")

        children.addAll(track, highlight, buttonsContainer)
        // A width of -1 means the computed width is used, while the preferred height is fixed at
        // 40.
        setPrefSize(-1.0, 40.0)

        items.addListener(InvalidationListener { rebuildUI() })

        selectedItemProperty.addListener { _, _, newValue ->
            if (newValue != null) animateToItem(newValue)
        }

        // The disabled state only swaps colors; clicks are blocked separately in each pane's click
        // handler.
        disabledProperty().addListener { _, _, _ -> updateVisuals() }

        listOf(
            trackColorProperty,
            trackDisabledColorProperty,
            highlightColorProperty,
            highlightDisabledColorProperty,
            borderColorProperty,
            borderDisabledColorProperty,
            borderRadiusProperty,
            borderWidthProperty,
            textColorProperty,
            selectedTextColorProperty
        ).forEach {
            it.addListener { _, _, _ -> updateVisuals() }
        }

        highlightX.addListener { _, _, _ -> updateHighlightLayout() }
        highlightWidth.addListener { _, _, _ -> updateHighlightLayout() }
    }

    public fun requestRebuild() = rebuildUI()
    public fun requestUpdate() = updateVisuals()

    /**
     * Rebuilds from the current items. Each pane gets a fresh progress property, starting at 1 for
     * the currently selected item, so the rebuilt row matches the selection without animating.
     */
    private fun rebuildUI() {
        buttonsContainer.children.clear()
        itemViews.clear()
        selectionProgressMap.clear()

        for (item in items) {
            // The clip follows the pane's size and the border radius through bindings, so item
            // content stays inside rounded corners when the pane resizes or the radius changes.
            val pane = StackPane().apply {
                styleClass.add("segmented-button-item")
                HBox.setHgrow(this, Priority.ALWAYS)
                maxWidth = Double.MAX_VALUE
                val clip = Rectangle()
                clip.widthProperty().bind(widthProperty())
                clip.heightProperty().bind(heightProperty())
                clip.arcWidthProperty().bind(borderRadiusProperty.multiply(2))
                clip.arcHeightProperty().bind(borderRadiusProperty.multiply(2))
                this.clip = clip
            }

            // A Label with null text is created when an item has neither text nor node.
            val normalNode = item.node ?: Label(item.text).apply {
                textFillProperty().bind(textColorProperty)
            }

            // The fallback order is the item's own selectedNode, then the shared node, then a bold
            // label bound to the selected text color.
            val selectedNode =
                item.selectedNode ?: item.node ?: Label(item.text).apply {
                    textFillProperty().bind(selectedTextColorProperty)
                    style = "-fx-font-weight: bold;"
                }

            val progress = SimpleDoubleProperty(if (item == selectedItem) 1.0 else 0.0)
            selectionProgressMap[item] = progress

            // Mouse-transparent so clicks on the labels reach the pane's click handler. A node with
            // no selected node of its own stands for both states: it is added once and not faded.
            val container = StackPane(*setOf(normalNode, selectedNode).toTypedArray()).apply { isMouseTransparent = true }
            // Sets the starting opacities from the initial progress, because the listener below
            // only runs on later changes.
            selectedNode.opacity = progress.get()
            normalNode.opacity = if (normalNode === selectedNode) 1.0 else 1.0 - progress.get()

            pane.pseudoClassStateChanged(SELECTED_PSEUDO_CLASS, (item == selectedItem))

            // Cross-fade between the normal and selected node as the selection progresses
            progress.addListener { _, _, newVal ->
                val p = newVal.toDouble()
                selectedNode.opacity = p
                normalNode.opacity = if (normalNode === selectedNode) 1.0 else 1.0 - p
                // Halfway switch: with A going from 1 to 0 and B from 0 to 1, A loses the
                // pseudo-class and B gains it once the eased progress crosses 0.5.
                pane.pseudoClassStateChanged(SELECTED_PSEUDO_CLASS, p > 0.5)
            }

            pane.children.add(container)
            pane.setOnMouseClicked {
                // Clicking the already selected item sets an equal value, which fires no change,
                // so no animation starts.
                if (!isDisabled) selectedItem = item
            }

            buttonsContainer.children.add(pane)
            itemViews[item] = pane
        }
        // Colors are applied first, and the layout request then places the highlight over the
        // selected pane.
        updateVisuals()
        requestLayout()
    }

    /**
     * Applies the enabled or disabled color set and the border geometry. The highlight arc uses
     * the radius minus the border width, clamped at zero, so a radius of 8 and a width of 1 give
     * an arc of 14.
     */
    private fun updateVisuals() {
        val disabled = isDisabled
        track.fill = if (disabled) trackDisabledColor else trackColor
        track.stroke = if (disabled) borderDisabledColor else borderColor
        track.strokeWidth = borderWidth
        track.strokeType = StrokeType.INSIDE
        track.arcWidth = borderRadius * 2
        track.arcHeight = borderRadius * 2

        highlight.fill = if (disabled) highlightDisabledColor else highlightColor
        highlight.arcWidth = max(0.0, borderRadius - borderWidth) * 2
        highlight.arcHeight = max(0.0, borderRadius - borderWidth) * 2

        buttonsContainer.padding = Insets(borderWidth, borderWidth * 2, borderWidth, borderWidth)
    }

    /**
     * The vertical placement depends on the current height, so a height of 40 with a border of 1
     * gives y 1 and height 38.
     */
    private fun updateHighlightLayout() {
        highlight.x = highlightX.get()
        highlight.width = highlightWidth.get()

        highlight.y = borderWidth
        highlight.height = height - (2 * borderWidth)
    }

    /**
     * In the non-animated case, the highlight only snaps when the item already has a pane. Null
     * only zeroes the highlight width and leaves the progress values unchanged.
     */
    fun setSelectedItem(item: Item<T>?, animated: Boolean) {
        if (!animated) {
            selectedItemProperty.set(item)
            // Stopped after the set, as the property listener starts a transition for the new item.
            currentTransition?.stop()
            if (item != null) {
                selectionProgressMap.forEach { (key, prop) ->
                    prop.set(if (key == item) 1.0 else 0.0)
                }
                itemViews[item]?.let {
                    highlightX.set(it.layoutX + borderWidth)
                    highlightWidth.set(it.width)
                }
            } else {
                highlightWidth.set(0.0)
            }
        } else {
            selectedItemProperty.set(item)
        }
    }

    /**
     * Starts from the current highlight and progress values, so interrupting a running animation
     * continues from wherever the highlight stopped. If the target has no pane, the old transition
     * is still stopped and the highlight stays put.
     */
    private fun animateToItem(targetItem: Item<T>) {
        currentTransition?.stop()
        val targetView = itemViews[targetItem] ?: return

        val startX = highlightX.get()
        val startWidth = highlightWidth.get()
        // For example, a pane at layoutX 100 with a border width of 1 gives an endX of 101.
        val endX = targetView.layoutX + borderWidth
        val endWidth = targetView.width

        // Snapshot taken so each frame interpolates from fixed starting values rather than from
        // values this transition already changed.
        val startProgresses = selectionProgressMap.mapValues { it.value.get() }

        currentTransition = object : Transition() {
            init {
                cycleDuration = animationDuration
                interpolator = Interpolator.EASE_BOTH
            }

            // frac has already been eased by EASE_BOTH; with startX 0 and endX 101, a frac of 0.5
            // gives x 50.5.
            override fun interpolate(frac: Double) {
                highlightX.set(startX + (endX - startX) * frac)
                highlightWidth.set(startWidth + (endWidth - startWidth) * frac)

                selectionProgressMap.forEach { (key, prop) ->
                    val target = if (key == targetItem) 1.0 else 0.0
                    // Items missing from the snapshot start from 0.
                    val start = startProgresses[key] ?: 0.0
                    prop.set(start + (target - start) * frac)
                }
            }
        }.apply { play() }
    }

    /**
     * Runs on every layout pass. A zero or negative size returns before anything is sized.
     */
    override fun layoutChildren() {
        super.layoutChildren()
        val w = width
        val h = height

        if (w <= 0 || h <= 0) return

        track.width = w
        track.height = h
        buttonsContainer.resizeRelocate(0.0, 0.0, w, h)

        // While animating, only the current values are reapplied, so y and height follow a new
        // height without disturbing the animated x and width.
        if (currentTransition?.status == Animation.Status.RUNNING) {
            updateHighlightLayout()
            return
        }

        // When nothing is selected, or the selection has no pane, the highlight collapses to zero
        // width.
        selectedItem?.let { item ->
            itemViews[item]?.let {
                highlightX.set(it.layoutX + borderWidth)
                highlightWidth.set(it.width)
            } ?: highlightWidth.set(0.0)
        } ?: highlightWidth.set(0.0)
        updateHighlightLayout()
    }
}

/**
 * Builder whose null arguments keep the control's own defaults, while its non-null defaults
 * override them, such as a white track, a black border and a radius of 16.
 */
fun <T> EventTarget.segmentedButton(
    trackColor: Color? = Color.WHITE,
    highlightColor: Color? = Theming.colorHeaderBar,
    borderColor: Color? = Color.BLACK,
    borderRadius: Double? = 16.0,
    items: ObservableList<SegmentedButton.Item<T>> = FXCollections.observableArrayList(),
    selectedItem: SegmentedButton.Item<T>? = items.firstOrNull(),
    op: SegmentedButton<T>.() -> Unit = {}
): SegmentedButton<T> {
    val result = SegmentedButton<T>()

    if (trackColor != null)
        result.trackColor = trackColor
    if (highlightColor != null)
        result.highlightColor = highlightColor
    if (borderColor != null)
        result.borderColor = borderColor
    if (borderRadius != null)
        result.borderRadius = borderRadius
    // setAll copies the elements, so later changes to the passed list are not reflected in the
    // control.
    result.items.setAll(items)
    // Setting this after the items exist means the selected item's pane gets a starting progress
    // of 1 on the next rebuild and an animation now.
    result.selectedItem = selectedItem

    return result.attachTo(this, op)
}

/**
 * Adds a [SegmentedButton.Item] to the SegmentedButton.
 */
fun <T> SegmentedButton<T>.item(
    value: T,
    text: String? = null,
    node: Node? = null,
    selectedNode: Node? = null,
    op: SegmentedButton.Item<T>.() -> Unit = {}
): SegmentedButton.Item<T> {

    // op runs before the item is added, and each add triggers a full rebuild, so adding n items
    // this way rebuilds the row n times.
    return SegmentedButton.Item(value, text, node, selectedNode).apply {
        op(this)
        items.add(this)
    }
}
