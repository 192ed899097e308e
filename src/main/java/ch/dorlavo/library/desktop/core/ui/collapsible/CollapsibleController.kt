/*
 * Builds a header row that shows and hides a content pane with an animation. Pressing the chevron
 * button or the title calls toggle, which flips contentVisibleProp. That property's listener runs
 * animate, which turns both chevrons and, when a pane is set, resizes it with
 * ResizeHeightTransition. At the end it fixes the pane's visibility and restores its own heights.
 * The expanded and collapsed pseudo-classes follow the state for stylesheets. Saved heights live
 * in the pane's properties map, so an animation that overlaps another can still find the values
 * from before the first one began.
 */
package ch.dorlavo.library.desktop.core.ui.collapsible

import ch.dorlavo.library.desktop.core.fx.toggleClass
import ch.dorlavo.library.desktop.core.ui.utils.ResizeHeightTransition
import javafx.animation.ParallelTransition
import javafx.animation.RotateTransition
import javafx.beans.property.BooleanProperty
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.property.StringProperty
import javafx.collections.ObservableList
import javafx.css.PseudoClass
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.util.Duration
import org.kordamp.ikonli.javafx.FontIcon
import org.kordamp.ikonli.materialdesign2.MaterialDesignC

/**
 * Header row of a CollapsiblePane: toggle button, title and additional content. It collapses and
 * expands the pane in contentProperty; a new controller starts expanded.
 */
class CollapsibleController : HBox(5.0) {

    /**
     * Starts at 90 degrees to match the expanded start state, and animate turns it to 0 on
     * collapse.
     */
    val icon90 = FontIcon(MaterialDesignC.CHEVRON_RIGHT).apply { rotate = 90.0 }
    val icon180 = FontIcon(MaterialDesignC.CHEVRON_DOWN).apply {
        rotate = 180.0
        // Stays hidden, but animate rotates it together with icon90.
        isVisible = false
    }
    val button = Button(null, StackPane(icon90, icon180))
    val title = Button()
    val additionalContentBox = HBox(5.0)
    val additionalContent: ObservableList<Node> = additionalContentBox.children

    /**
     * While true, toggle ignores collapse requests; expanding still works.
     */
    var preventCollapse = false
    /**
     * Called after each accepted toggle, with this controller and whether the pane now expands.
     */
    var onAction: (CollapsibleController, Boolean) -> Unit = { _, _ -> }

    private val contentProp: ObjectProperty<Pane> = SimpleObjectProperty(this, "content")
    private val contentVisibleProp: BooleanProperty = SimpleBooleanProperty(this, "contentVisible", true)
    private val durationProp: ObjectProperty<Duration> = SimpleObjectProperty(this, "duration", Duration.millis(250.0))
    private val toggleBackgroundProp: BooleanProperty = SimpleBooleanProperty(this, "toggleBackground", true)
    private var transition: ParallelTransition? = null

    init {
        alignment = Pos.CENTER_LEFT
        additionalContentBox.alignment = Pos.CENTER_RIGHT
        setHgrow(additionalContentBox, Priority.ALWAYS)
        children.addAll(button, title, additionalContentBox)

        button.setOnAction { toggle() }
        title.setOnAction { toggle() }
        // Without the "button" style class the stylesheet draws no button background, only the icon.
        toggleBackgroundProp.addListener { _, _, n -> button.toggleClass("button", n) }
        // Setting contentVisibleProperty from outside also animates, but it does not call
        // onAction, because only toggle does.
        contentVisibleProp.addListener { _, _, n -> animate(n) }
        // A new pane takes the current state: shown when expanded, hidden when collapsed.
        contentProp.addListener { _, _, n ->
            if (n != null) {
                n.isVisible = contentVisibleProp.get()
                n.isManaged = contentVisibleProp.get()
            }
        }
        // Matches the initial true value of contentVisibleProp, since its listener fires only on a
        // change.
        updatePseudoClasses(true)
    }

    // Collapsing is refused while preventCollapse is set; a refused toggle does not call onAction.
    private fun toggle() {
        val expand = !contentVisibleProp.get()
        if (!expand && preventCollapse) return
        // Setting the property runs animate through its listener before onAction is called.
        contentVisibleProp.set(expand)
        onAction(this, expand)
    }

    private fun animate(expand: Boolean) {
        updatePseudoClasses(expand)
        // Stopping the running transition keeps two animations from writing the same heights. The
        // new one starts from the current height, which ResizeHeightTransition reads when it
        // starts.
        transition?.stop()
        val duration = durationProp.get()
        transition = ParallelTransition(
            RotateTransition(duration, icon90).apply { toAngle = if (expand) 90.0 else 0.0 },
            RotateTransition(duration, icon180).apply { toAngle = if (expand) 180.0 else 0.0 }
        ).apply {
            val content: Pane? = contentProp.get()
            if (content != null) {
                // The resize overwrites the content's own heights, so they are kept until an
                // animation finishes; an interrupted one leaves the first saved heights.
                val heights = content.properties.getOrPut(PROPERTY_HEIGHTS) {
                    doubleArrayOf(content.minHeight, content.prefHeight, content.maxHeight)
                } as DoubleArray
                // On collapse toHeight stays 0, so the pane shrinks to nothing before it is
                // hidden.
                var toHeight = 0.0
                if (expand) {
                    content.isVisible = true
                    content.isManaged = true
                    // Restoring the saved heights lets minHeight(-1) and prefHeight(-1) give the
                    // pane's natural height. For example, min 80 and pref 120 give a toHeight of
                    // 120.
                    content.setHeights(heights[0], heights[1], heights[2])
                    toHeight = maxOf(content.minHeight(-1.0), content.prefHeight(-1.0))
                    // Pins all three heights to the present height, so the pane keeps its size
                    // until the transition moves it.
                    content.setHeights(content.height, content.height, content.height)
                }
                children.add(ResizeHeightTransition(duration, content, toHeight))
                // Visibility and layout are switched off only at the end of a collapse, so the
                // pane stays shown while it shrinks.
                setOnFinished {
                    content.isVisible = expand
                    content.isManaged = expand
                    content.setHeights(heights[0], heights[1], heights[2])
                    content.properties.remove(PROPERTY_HEIGHTS)
                }
            }
            play()
        }
    }

    /**
     * Setting min, pref and max to the same value makes the layout give the pane exactly that
     * height.
     */
    private fun Pane.setHeights(min: Double, pref: Double, max: Double) {
        minHeight = min
        prefHeight = pref
        maxHeight = max
    }

    /**
     * Public and independent of contentVisibleProp, so calling it changes only the styling state.
     */
    fun updatePseudoClasses(expanded: Boolean) {
        pseudoClassStateChanged(EXPANDED, expanded)
        pseudoClassStateChanged(COLLAPSED, !expanded)
    }

    fun contentProperty(): ObjectProperty<Pane> = contentProp

    fun contentVisibleProperty(): BooleanProperty = contentVisibleProp

    fun durationProperty(): ObjectProperty<Duration> = durationProp

    fun toggleBackgroundProperty(): BooleanProperty = toggleBackgroundProp

    fun titleTextProperty(): StringProperty = title.textProperty()

    fun titleStyleProperty(): StringProperty = title.styleProperty()

    val titleStyleClass: ObservableList<String>
        get() = title.styleClass

    fun buttonStyleProperty(): StringProperty = button.styleProperty()

    fun buttonTraversableProperty(): BooleanProperty = button.focusTraversableProperty()

    companion object {
        private val EXPANDED: PseudoClass = PseudoClass.getPseudoClass("expanded")
        private val COLLAPSED: PseudoClass = PseudoClass.getPseudoClass("collapsed")

        // Key in the content's properties map under which the saved min, pref and max heights are
        // kept.
        private const val PROPERTY_HEIGHTS = "CollapsibleController.heights"
    }
}
