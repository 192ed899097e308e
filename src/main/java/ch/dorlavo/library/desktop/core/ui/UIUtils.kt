/*
 * Kotlin extension helpers for JavaFX: they apply size limits to regions, place nodes in grids,
 * configure labels and selection controls, build a modal dialog, send window close requests, apply
 * theme-aware drop shadows and build icon buttons. Each drop-shadow helper keeps its theme
 * subscription in the node's properties map under a fixed key and cancels the old one before
 * storing a new one, so each node has at most one theme listener. The widget variant also stores a
 * scene listener that cancels both subscriptions when the node leaves its scene.
 */
package ch.dorlavo.library.desktop.core.ui

import ch.dorlavo.library.desktop.core.fx.addChildIfPossible
import ch.dorlavo.library.desktop.core.ui.Theming.Theme
import ch.dorlavo.library.desktop.core.ui.Theming.colorDropShadowLight
import ch.dorlavo.library.desktop.core.ui.Theming.colorDropShadowTransparent
import ch.dorlavo.library.desktop.core.ui.Theming.colorTextLightTransparent
import ch.dorlavo.library.desktop.core.ui.Theming.colorTextTransparent
import ch.dorlavo.library.desktop.core.ui.Theming.theme
import ch.dorlavo.library.desktop.core.ui.Theming.themeProperty
import ch.dorlavo.library.desktop.core.ui.dialog.SimpleDialog
import ch.dorlavo.library.desktop.core.util.Subscription
import ch.dorlavo.library.desktop.core.util.subscribeCompat
import javafx.beans.value.ObservableValue
import javafx.collections.ObservableList
import javafx.event.EventTarget
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.control.ComboBox
import javafx.scene.control.Labeled
import javafx.scene.control.ListView
import javafx.scene.effect.BlurType
import javafx.scene.effect.DropShadow
import javafx.scene.layout.GridPane
import javafx.scene.layout.Region
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.scene.text.TextAlignment
import javafx.stage.Window
import javafx.stage.WindowEvent
import javafx.util.Duration
import org.kordamp.ikonli.Ikon
import org.kordamp.ikonli.javafx.FontIcon

/**
 * Properties that are bound are left alone. A missing FXSize, or a missing min or max, resets that
 * limit to NEGATIVE_INFINITY (JavaFX's USE_PREF_SIZE) or MAX_VALUE, which clears limits set
 * earlier. A missing pref is never reset. Example: width with min 100 and no pref or max gives
 * minWidth 100, leaves prefWidth unchanged and sets maxWidth to MAX_VALUE.
 */
fun Region.applySize(width: FXSize? = null, height: FXSize? = null) {
    if (width != null) {
        if (!this.minWidthProperty().isBound) {
            width.min?.let { minWidth = it.toDouble() } ?: run { minWidth = Double.NEGATIVE_INFINITY }
        }
        if (!this.prefWidthProperty().isBound) {
            width.pref?.let { prefWidth = it.toDouble() }
        }
        if (!this.maxWidthProperty().isBound) {
            width.max?.let { maxWidth = it.toDouble() } ?: run { maxWidth = Double.MAX_VALUE }
        }
    }
    else {
        if (!this.minWidthProperty().isBound) {
            minWidth = Double.NEGATIVE_INFINITY
        }
        if (!this.maxWidthProperty().isBound) {
            maxWidth = Double.MAX_VALUE
        }
    }

    if (height != null) {
        if (!this.minHeightProperty().isBound) {
            height.min?.let { minHeight = it.toDouble() } ?: run { minHeight = Double.NEGATIVE_INFINITY }
        }
        if (!this.prefHeightProperty().isBound) {
            height.pref?.let { prefHeight = it.toDouble() }
        }
        if (!this.maxHeightProperty().isBound) {
            height.max?.let { maxHeight = it.toDouble() } ?: run { maxHeight = Double.MAX_VALUE }
        }
    }
    else {
        if (!this.minHeightProperty().isBound) {
            minHeight = Double.NEGATIVE_INFINITY
        }
        if (!this.maxHeightProperty().isBound) {
            maxHeight = Double.MAX_VALUE
        }
    }
}

/**
 * op builds the node before it is added, and the node is returned for chaining. Spans below 2,
 * including zero or negative values, use the single-cell overload, so such spans place the node in
 * one cell.
 */
fun <T : Node> GridPane.add(
    columnIndex: Int = 0,
    rowIndex: Int = 0,
    colSpan: Int = 1,
    rowSpan: Int = 1,
    op: () -> T
): T {
    val item: T = op()
    if (colSpan < 2 && rowSpan < 2) {
        this.add(item, columnIndex, rowIndex)
    }
    else {
        this.add(item, columnIndex, rowIndex, colSpan, rowSpan)
    }
    return item
}

/**
 * Sizes are passed on to applySize, so leaving them out still resets min and max limits on both
 * axes.
 */
fun <T : Labeled> T.wrapping(
    width: FXSize? = null,
    height: FXSize? = null,
    textAlignment: TextAlignment? = null
): T {
    isWrapText = true
    if (textAlignment != null) {
        this.textAlignment = textAlignment
    }
    applySize(width, height)
    return this
}

/**
 * With showHide, the popup is open while the items are swapped. Null items are accepted as given.
 * The disabled state is set on every call, so the default false enables the box again.
 */
fun <T> ComboBox<T>.update(items: ObservableList<T>?, disable: Boolean = false, showHide: Boolean = false) {
    if (showHide) show()
    this.items = items
    if (showHide) hide()
    if (disable) {
        isDisable = true
    }
    else {
        isDisable = false
    }
}

fun <T> ComboBox<T>.selectValue(value: T?) {
    selectionModel.select(value)
}

fun <T> ComboBox<T>.selectIndex(value: Int) {
    selectionModel.select(value)
}

/**
 * Returns null when nothing is selected.
 */
fun <T> ComboBox<T>.selectedItem() = selectionModel.selectedItem

/**
 * Returns -1 when nothing is selected.
 */
fun <T> ComboBox<T>.selectedIndex() = selectionModel.selectedIndex

fun <T> ListView<T>.selectValue(value: T?) {
    selectionModel.select(value)
}

fun <T> ListView<T>.selectIndex(value: Int) {
    selectionModel.select(value)
}

/**
 * The dialog is only configured and returned, not shown. op gets the sizing VBox and the dialog
 * before the box becomes the dialog content, so it can fill the box and wire buttons to the
 * dialog.
 */
fun simpleDialog(width: FXSize? = null, height: FXSize? = null, op: (VBox, SimpleDialog) -> Unit = { _, _ -> }): SimpleDialog {
    val dialog = SimpleDialog()
    dialog.apply {
        animationDuration = Duration.millis(250.0)
        animationStrategy = SimpleDialog.AnimationStrategy.FADE
        dialogPosition = Pos.CENTER
        isDraggable = false
        isOverlayClose = false
        isResizableDialog = false
        sizingStrategy = SimpleDialog.SizingStrategy.USE_PREF_SIZE
        isUseDecoration = false
        isModal = true
    }

    VBox().apply {
        applySize(width, height)
        op(this, dialog)
    }.let {
        dialog.content = it
    }
    return dialog
}

fun Node.visibleWhen(other: ObservableValue<Boolean>) {
    visibleProperty().bind(other)
}

/**
 * Goes from node to scene to window, so the node must be attached to a scene that has a window.
 */
fun Node.fireWindowCloseEvent() {
    scene.fireWindowCloseEvent()
}

fun Scene.fireWindowCloseEvent() {
    window.fireWindowCloseEvent()
}

/**
 * Sends the same event type a user's close request produces, so onCloseRequest handlers see it and
 * can consume it.
 */
fun Window.fireWindowCloseEvent() {
    fireEvent(WindowEvent(this, WindowEvent.WINDOW_CLOSE_REQUEST))
}

private const val PROPERTY_DROP_SHADOW_THEME_SUB = "UIUtils.theme.subscription"

private const val PROPERTY_DROP_SHADOW_PARENT_SUB = "UIUtils.parent.subscription"

/**
 * Does nothing when no subscription is stored.
 */
fun Node.removeDropShadowThemeSub() {
    (properties[PROPERTY_DROP_SHADOW_THEME_SUB] as? Subscription)?.unsubscribe()
    properties.remove(PROPERTY_DROP_SHADOW_THEME_SUB)
}

/**
 * The default color works as a marker. Passing it lets the theme choose, giving
 * colorDropShadowLight on dark themes. Any other color is used on both themes. Example: a call
 * with Color.RED gives a red shadow whatever the theme.
 */
fun mainDropShadow(
    theme: Theme,
    shadowColor: Color = colorDropShadowTransparent
): DropShadow = DropShadow().apply {
    blurType = BlurType.GAUSSIAN
    radius = 10.0
    height = 25.0
    color =
        if (colorDropShadowTransparent != shadowColor) {
            shadowColor
        }
        else when (theme.isDark) {
            false -> colorDropShadowTransparent
            true -> colorDropShadowLight
        }
    width = 25.0
    spread = 0.5
}

/**
 * The effect is set now and rebuilt with the same shadowColor on every theme change. Removing the
 * previous subscription first means switching styles or calling again leaves only one listener.
 */
fun Node.mainDropShadow(shadowColor: Color = colorDropShadowTransparent) {
    removeDropShadowThemeSub()

    effect = mainDropShadow(theme, shadowColor)
    properties[PROPERTY_DROP_SHADOW_THEME_SUB] =
        themeProperty.subscribeCompat { theme ->
            effect = mainDropShadow(theme, shadowColor)
        }
}

/**
 * Built like mainDropShadow, but uses the text colors, with colorTextLightTransparent on dark
 * themes.
 */
fun lightDropShadow(
    theme: Theme,
    shadowColor: Color = colorTextTransparent
): DropShadow = DropShadow().apply {
    blurType = BlurType.GAUSSIAN
    radius = 10.0
    height = 25.0
    color =
        if (colorTextTransparent != shadowColor) {
            shadowColor
        }
        else when (theme.isDark) {
            false -> colorTextTransparent
            true -> colorTextLightTransparent
        }
    width = 25.0
    spread = 0.5
}

fun Node.lightDropShadow(shadowColor: Color = colorTextTransparent) {
    removeDropShadowThemeSub()

    effect = lightDropShadow(theme, shadowColor)
    properties[PROPERTY_DROP_SHADOW_THEME_SUB] =
        themeProperty.subscribeCompat { theme ->
            effect = lightDropShadow(theme, shadowColor)
        }
}

/**
 * Smaller and offset 1.5 px right and down. Its height is 15 on light themes and 20 on dark ones.
 */
fun widgetDropShadow(
    theme: Theme,
    shadowColor: Color = colorTextTransparent
): DropShadow = DropShadow().apply {
    blurType = BlurType.GAUSSIAN
    radius = 5.0
    height = when (theme.isDark) {
        false -> 15.0
        true -> 20.0
    }
    color =
        if (colorTextTransparent != shadowColor) {
            shadowColor
        }
        else when (theme.isDark) {
            false -> colorTextTransparent
            true -> colorTextLightTransparent
        }
    width = 15.0
    spread = 0.25
    offsetX = 1.5
    offsetY = 1.5
}

fun Node.widgetDropShadow(shadowColor: Color = colorTextTransparent) {
    removeDropShadowThemeSub()

    effect = widgetDropShadow(theme, shadowColor)
    properties[PROPERTY_DROP_SHADOW_THEME_SUB] =
        themeProperty.subscribeCompat { theme ->
            effect = widgetDropShadow(theme, shadowColor)
        }

    // Release both subscriptions once the node is detached from its scene
    (properties[PROPERTY_DROP_SHADOW_PARENT_SUB] as Subscription?)?.unsubscribe()
    // Only a change from a scene to no scene triggers the cleanup. Moving straight to another
    // scene keeps both subscriptions. After cleanup, the effect stays as last set until this
    // method is called again.
    properties[PROPERTY_DROP_SHADOW_PARENT_SUB] =
        sceneProperty().subscribeCompat { oldScene, newScene ->
            if (oldScene != null && newScene == null) {
                // The listener cancels its own subscription here, from inside its own callback,
                // after dropping the theme subscription.
                removeDropShadowThemeSub()
                (properties[PROPERTY_DROP_SHADOW_PARENT_SUB] as Subscription?)?.unsubscribe()
                properties.remove(PROPERTY_DROP_SHADOW_PARENT_SUB)
            }
        }
}

fun createMaterialIcon(
    icon: Ikon,
    size: Int = 20,
    color: Color = Color.WHITE
): FontIcon = FontIcon.of(icon, size, color)

/**
 * op runs last, so it can change anything set before it. Because managed is bound to visible, a
 * hidden button takes no layout space and managed can't be set directly.
 */
fun createMaterialButton(
    icon: Ikon,
    text: String = "",
    size: Int = 20,
    color: Color = Color.WHITE,
    op: Button.() -> Unit = {}
): Button {
    return Button(text).apply {
        // The icon is moved up 1 px.
        graphic = createMaterialIcon(icon, size, color).apply {
            translateY = -1.0
        }
        managedProperty().bind(visibleProperty())
    }.also {
        it.op()
    }
}

/**
 * Builds the same button as createMaterialButton and then passes it to addChildIfPossible on this
 * target.
 */
fun EventTarget.materialButton(
    icon: Ikon,
    text: String = "",
    size: Int = 20,
    color: Color = Color.WHITE,
    op: Button.() -> Unit = {}
): Button = createMaterialButton(icon, text, size, color, op).also {
    addChildIfPossible(it)
}
