package ch.dorlavo.uxtest.ui.animation

import ch.dorlavo.library.desktop.core.fx.attachTo
import ch.dorlavo.library.desktop.core.ui.Theming
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.event.EventTarget
import javafx.scene.Node
import javafx.scene.paint.Color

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

    // A null argument leaves the control's own default for that property in place.
    if (trackColor != null)
        result.trackColor = trackColor
    if (highlightColor != null)
        result.highlightColor = highlightColor
    if (borderColor != null)
        result.borderColor = borderColor
    if (borderRadius != null)
        result.borderRadius = borderRadius
    result.items.setAll(items)
    // The selection is assigned only after the items are in place; by default it is the first
    // passed item, or null when the list is empty.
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

    // op runs before the item is added, so the button only receives it fully configured.
    return SegmentedButton.Item(value, text, node, selectedNode).apply {
        op(this)
        items.add(this)
    }
}
