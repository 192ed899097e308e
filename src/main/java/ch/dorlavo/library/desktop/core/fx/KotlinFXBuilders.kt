/*
 * Builds JavaFX scene graphs in a nested style: each builder creates a node, attaches it to the
 * receiver through addChildIfPossible, runs its configuration block on it and returns it, so
 * builders can nest inside each other's blocks. opcr is the shared path, and attachTo sends an
 * existing node through it. The remaining helpers set grow priorities, padding, button actions and
 * column constraints, or return a target's property map.
 */
package ch.dorlavo.library.desktop.core.fx

import javafx.collections.ObservableMap
import javafx.event.EventTarget
import javafx.geometry.Insets
import javafx.scene.Group
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.control.ButtonBase
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.MenuItem
import javafx.scene.control.ScrollPane
import javafx.scene.control.Tab
import javafx.scene.control.TitledPane
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.BorderPane
import javafx.scene.layout.GridPane
import javafx.scene.layout.ColumnConstraints
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.stage.Window

/**
 * Targets that hold no child are left unchanged.
 */
fun EventTarget.addChildIfPossible(node: Node) {
    // Panes and groups append, so repeated calls stack children. ScrollPane, Tab and TitledPane
    // hold a single content, so a later call replaces the earlier node.
    when (this) {
        is Pane -> children.add(node)
        is Group -> children.add(node)
        is ScrollPane -> content = node
        is Tab -> content = node
        is TitledPane -> content = node
    }
}

fun <T : Node> opcr(parent: EventTarget, node: T, op: T.() -> Unit = {}): T {
    // The node is attached before op runs, so children added inside op go into a node that is
    // already in the tree.
    parent.addChildIfPossible(node)
    op(node)
    return node
}

fun <T : Node> T.attachTo(parent: EventTarget, op: T.() -> Unit = {}): T = opcr(parent, this, op)

fun EventTarget.label(text: String = "", op: Label.() -> Unit = {}) = opcr(this, Label(text), op)

fun EventTarget.region(op: Region.() -> Unit = {}) = opcr(this, Region(), op)

fun EventTarget.button(text: String = "", op: Button.() -> Unit = {}) = opcr(this, Button(text), op)

fun EventTarget.hbox(spacing: Double = 0.0, op: HBox.() -> Unit = {}) = opcr(this, HBox(spacing), op)

fun EventTarget.stackpane(op: StackPane.() -> Unit = {}) = opcr(this, StackPane(), op)

fun EventTarget.anchorpane(op: AnchorPane.() -> Unit = {}) = opcr(this, AnchorPane(), op)

fun EventTarget.borderPane(op: BorderPane.() -> Unit = {}) = opcr(this, BorderPane(), op)

/**
 * The ActionEvent is dropped, because op takes no argument.
 */
fun ButtonBase.action(op: () -> Unit) = setOnAction { op() }

/**
 * The priority is stored on the node, so it applies in an HBox, a VBox or a GridPane parent.
 */
fun Node.setHgrow(priority: Priority) {
    HBox.setHgrow(this, priority)
    GridPane.setHgrow(this, priority)
}

fun Node.setVgrow(priority: Priority) {
    VBox.setVgrow(this, priority)
    GridPane.setVgrow(this, priority)
}

fun Region.setPaddingAll(value: Double) {
    padding = Insets(value)
}

/**
 * Missing constraints up to columnIndex are added, so a new grid can size any column.
 */
fun GridPane.constraintsForColumn(columnIndex: Int): ColumnConstraints {
    // Example: columnIndex 2 on a grid with no constraints adds three (indices 0, 1 and 2) and
    // returns the third. A column that already has a constraint gets it back unchanged.
    while (columnConstraints.size <= columnIndex)
        columnConstraints.add(ColumnConstraints())
    return columnConstraints[columnIndex]
}

/**
 * Only these five types expose a properties map here; any other EventTarget throws.
 */
fun getProperties(target: EventTarget): ObservableMap<Any, Any> = when (target) {
    is Node -> target.properties
    is Scene -> target.properties
    is Window -> target.properties
    is MenuItem -> target.properties
    is Tab -> target.properties
    else -> throw IllegalArgumentException("No properties on ${target.javaClass.name}")
}
