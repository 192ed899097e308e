/*
 * Builds a collapsible section as a BorderPane. A header column at the top holds a
 * CollapsibleController and a Separator, and the center shows a swappable content pane.
 * contentProp feeds both the controller's content and the center through bindings, so swapping it
 * updates both together. When the controller reports that its content became visible, the
 * separator gets its bottom margin back and the assigned UIComponent is built once and shown. Most
 * of the remaining accessors forward to properties of the controller, its title or its two icons.
 */
package ch.dorlavo.library.desktop.core.ui.collapsible

import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.visibleWhen
import javafx.beans.property.BooleanProperty
import javafx.beans.property.DoubleProperty
import javafx.beans.property.IntegerProperty
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleDoubleProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.property.StringProperty
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.collections.ObservableList
import javafx.geometry.Insets
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.Separator
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.paint.Paint
import javafx.scene.text.Font
import javafx.util.Duration
import org.kordamp.ikonli.Ikon

class CollapsiblePane : BorderPane() {

    private val topBox = VBox()
    val collapsibleController: CollapsibleController
    private val separator = Separator()
    /**
     * The default content is an empty StackPane with a 50 by 50 minimum size. Every later content
     * change should go through this property, because the controller content and the center are
     * both bound to it.
     */
    private val contentProp: ObjectProperty<Pane> = SimpleObjectProperty(this, "content", StackPane().apply { setMinSize(50.0, 50.0) })
    private val topSpacingProp: DoubleProperty = SimpleDoubleProperty(5.0)
    private val showSeparatorProp: BooleanProperty = SimpleBooleanProperty(true)
    private val separatorMarginProp: DoubleProperty = SimpleDoubleProperty(5.0)
    /**
     * Only the bottom inset carries the margin; the other three insets stay zero. It fires on
     * every value change, whether the pane is expanded or collapsed.
     */
    private val separatorMarginListener: ChangeListener<Number> = ChangeListener<Number> { _, _, n -> VBox.setMargin(separator, Insets(0.0, 0.0, n.toDouble(), 0.0)) }

    /**
     * Caches the result of initAndBuild so the UIComponent is built at most once. It stays null
     * until the first expand after uiComponent has been assigned.
     */
    private var constructedContent: Pane? = null
    /**
     * Must be set before the content first becomes visible for it to be built on that expand. If
     * it is set later, it is built on the next expand.
     */
    var uiComponent: UIComponent<*, *>? = null

    init {
        collapsibleController = CollapsibleController().apply {
            // The toggle button is fixed at 30 by 30 through an inline style. buttonStyle can
            // change this later.
            button.style = "-fx-min-width: 30; -fx-max-width: 30; -fx-min-height: 30; -fx-max-height: 30;"
            contentProperty().bind(contentProp)
            // Reacts to the controller's content visibility, which drives both the separator
            // margin and the lazy build in handleContentVisibleChange.
            contentVisibleProperty().addListener { obs: ObservableValue<out Boolean?>, o: Boolean?, n: Boolean? -> handleContentVisibleChange(obs, o, n) }
            // Inside apply, this is the controller. Tying managed to visible means hiding the
            // header through titleVisible also frees its layout space.
            managedProperty().bind(this.visibleProperty())
            topBox.children.add(this)
        }
        separator.apply {
            managedProperty().bind(visibleProperty())
            // The separator shows only while showSeparatorProp is true, and the managed binding
            // above removes its space from layout when it is hidden.
            visibleWhen(showSeparatorProp)
            // The initial margin is set by hand because separatorMarginListener only reacts to
            // later changes.
            VBox.setMargin(this, Insets(0.0, 0.0, separatorMarginProp.get(), 0.0))
            separatorMarginProp.addListener(separatorMarginListener)
            topBox.children.add(this)
        }
        topBox.apply {
            // topSpacing controls the gap between the controller row and the separator.
            spacingProperty().bind(topSpacingProp)
            top = this
        }

        // center is bound from here on. Calling setCenter directly would throw, so content must be
        // replaced through content or contentProperty.
        this.centerProperty().bind(contentProp)
    }

    // The UI component's content is built lazily the first time the pane is expanded.
    private fun handleContentVisibleChange(obs: ObservableValue<out Boolean?>, o: Boolean?, n: Boolean?) {
        // A null visibility value is ignored, leaving margin and content untouched.
        if (n == null) return
        if (!n) {
            // While collapsed, the separator sits flush against what follows it.
            VBox.setMargin(separator, Insets(0.0, 0.0, 0.0, 0.0))
        } else {
            VBox.setMargin(separator, Insets(0.0, 0.0, separatorMarginProp.get(), 0.0))

            // The content was built earlier but has since been replaced, for example through the
            // content setter. Expanding puts the built pane back. So if content was set to pane B
            // after the UIComponent produced pane A, the next expand shows A again.
            if (constructedContent != null && contentProp.get() != constructedContent) {
                showConstructedContent()
            } else if (uiComponent != null && constructedContent == null) {
                constructedContent = uiComponent!!.initAndBuild()
                showConstructedContent()
            }
        }
    }

    private fun showConstructedContent() {
        // Nothing happens if no content has been built yet.
        if (constructedContent == null) return
        contentProp.set(constructedContent)
        // Called with true after the swap, matching the expanded state in which this method runs.
        collapsibleController.updatePseudoClasses(true)
    }

    /**
     * Reads and writes the controller's onAction callback directly; no copy is kept here.
     */
    var onCollapsibleAction: (CollapsibleController, Boolean) -> Unit
        get() = collapsibleController.onAction
        set(value) {
            collapsibleController.onAction = value
        }

    var preventCollapse: Boolean
        get() = collapsibleController.preventCollapse
        set(value) {
            collapsibleController.preventCollapse = value
        }

    /**
     * A value set here can be replaced by the built UIComponent content on the next expand (see
     * handleContentVisibleChange).
     */
    var content: Pane
        get() = contentProp.get()
        set(value) {
            contentProp.set(value)
        }

    fun contentProperty(): ObjectProperty<Pane> {
        return contentProp
    }

    fun toggleBackgroundProperty(): BooleanProperty {
        return collapsibleController.toggleBackgroundProperty()
    }

    var isToggleBackground: Boolean
        get() = toggleBackgroundProperty().get()
        set(value) {
            toggleBackgroundProperty().set(value)
        }

    fun icon90Property(): ObjectProperty<Ikon> {
        // All icon90 accessors forward to the controller's icon90 node. The icon180 group below
        // mirrors them for icon180.
        return collapsibleController.icon90.iconCodeProperty()
    }

    var icon90: Ikon
        get() = icon90Property().get()
        set(value) {
            icon90Property().set(value)
        }

    fun icon90SizeProperty(): IntegerProperty {
        return collapsibleController.icon90.iconSizeProperty()
    }

    var icon90Size: Int
        get() = icon90SizeProperty().get()
        set(value) {
            icon90SizeProperty().set(value)
        }

    fun icon90VisibleProperty(): BooleanProperty {
        return collapsibleController.icon90.visibleProperty()
    }

    var isIcon90Visible: Boolean
        get() = icon90VisibleProperty().get()
        set(value) {
            icon90VisibleProperty().set(value)
        }

    fun icon90FillProperty(): ObjectProperty<Paint> {
        return collapsibleController.icon90.fillProperty()
    }

    var icon90Fill: Paint
        get() = icon90FillProperty().get()
        set(value) {
            icon90FillProperty().set(value)
        }

    fun icon180Property(): ObjectProperty<Ikon> {
        return collapsibleController.icon180.iconCodeProperty()
    }

    var icon180: Ikon
        get() = icon180Property().get()
        set(value) {
            icon180Property().set(value)
        }

    fun icon180SizeProperty(): IntegerProperty {
        return collapsibleController.icon180.iconSizeProperty()
    }

    var icon180Size: Int
        get() = icon180SizeProperty().get()
        set(value) {
            icon180SizeProperty().set(value)
        }

    fun icon180VisibleProperty(): BooleanProperty {
        return collapsibleController.icon180.visibleProperty()
    }

    var isIcon180Visible: Boolean
        get() = icon180VisibleProperty().get()
        set(value) {
            icon180VisibleProperty().set(value)
        }

    fun icon180FillProperty(): ObjectProperty<Paint> {
        return collapsibleController.icon180.fillProperty()
    }

    var icon180Fill: Paint
        get() = icon180FillProperty().get()
        set(value) {
            icon180FillProperty().set(value)
        }

    /**
     * Controls the whole controller's visibility, not just the title button. Through the managed
     * binding in init, hiding it also removes the header row's space.
     */
    fun titleVisbleProperty(): BooleanProperty {
        return collapsibleController.visibleProperty()
    }

    var titleVisible: Boolean
        get() = titleVisbleProperty().get()
        set(value) {
            titleVisbleProperty().set(value)
        }

    fun titleTextProperty(): StringProperty {
        return collapsibleController.titleTextProperty()
    }

    var titleText: String
        get() = titleTextProperty().get()
        set(value) {
            titleTextProperty().set(value)
        }

    fun titleFontProperty(): ObjectProperty<Font> {
        return collapsibleController.title.fontProperty()
    }

    var titleFont: Font
        get() = titleFontProperty().get()
        set(value) {
            titleFontProperty().set(value)
        }

    fun titleStyleProperty(): StringProperty {
        return collapsibleController.titleStyleProperty()
    }

    var titleStyle: String
        get() = titleStyleProperty().get()
        set(value) {
            titleStyleProperty().set(value)
        }

    /**
     * The controller's live list, so edits here apply to the title directly.
     */
    val titleStyleClass: ObservableList<String>
        get() = collapsibleController.titleStyleClass

    fun buttonStyleProperty(): StringProperty {
        return collapsibleController.buttonStyleProperty()
    }

    var buttonStyle: String
        get() = buttonStyleProperty().get()
        set(value) {
            buttonStyleProperty().set(value)
        }

    fun buttonTraversableProperty(): BooleanProperty {
        return collapsibleController.buttonTraversableProperty()
    }

    var isButtonTraversable: Boolean
        get() = buttonTraversableProperty().get()
        set(value) {
            buttonTraversableProperty().set(value)
        }

    fun durationProperty(): ObjectProperty<Duration> {
        return collapsibleController.durationProperty()
    }

    var duration: Duration
        get() = durationProperty().get()
        set(value) {
            durationProperty().set(value)
        }

    fun topSpacingProperty(): DoubleProperty {
        return topSpacingProp
    }

    /**
     * Bound to the header VBox spacing.
     */
    var topSpacing: Double
        get() = topSpacingProperty().get()
        set(value) {
            topSpacingProperty().set(value)
        }

    fun showSeparatorProperty(): BooleanProperty {
        return showSeparatorProp
    }

    var isShowSeparator: Boolean
        get() = showSeparatorProperty().get()
        set(value) {
            showSeparatorProperty().set(value)
        }

    fun separatorMarginProperty(): DoubleProperty {
        return separatorMarginProp
    }

    /**
     * Bottom gap under the separator, applied while the content is expanded.
     */
    var separatorMargin: Double
        get() = separatorMarginProperty().get()
        set(value) {
            separatorMarginProperty().set(value)
        }

    /**
     * The same instance as collapsibleController, exposed under a second name.
     */
    val collapsible: CollapsibleController = collapsibleController

    /**
     * These initializers run after the init block because they are declared below it, so
     * collapsibleController is already assigned. The values are read once at construction.
     */
    val title: Button = collapsibleController.title

    val button: Button = collapsibleController.button

    val additionalContentBox: HBox = collapsibleController.additionalContentBox

    /**
     * The controller's live list of extra header nodes. Adding to it shows them in the header.
     */
    val additionalContent: ObservableList<Node> = collapsibleController.additionalContent
}
