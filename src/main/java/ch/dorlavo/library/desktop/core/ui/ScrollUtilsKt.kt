@file:JvmName("ScrollUtilsKt")

package ch.dorlavo.library.desktop.core.ui

import ch.dorlavo.library.desktop.core.util.createLogger

import javafx.event.EventHandler
import javafx.scene.Node
import javafx.scene.control.ScrollPane
import javafx.scene.input.ScrollEvent
import javafx.scene.layout.Pane

/**
 * Allows to adjust the scroll speed of panes with scroll panes being on the desktop.
 *
 * @param scrollPane The scroll pane to use if no ancestor of this pane is a scroll pane
 * @param vSpeedMultiplier Multiplier for the vertical scroll speed
 * @param hSpeedMultiplier Multiplier for the horizontal scroll speed
 */
fun Pane.adjustScrollSpeed(scrollPane: ScrollPane? = null, vSpeedMultiplier: Double = 3.0, hSpeedMultiplier: Double = 2.0)
{
    // The content sits in the ScrollPane's skin, so the ScrollPane is an ancestor, not the parent.
    (generateSequence(parent) { it.parent }.firstOrNull { it is ScrollPane } as? ScrollPane ?: scrollPane)?.let { scroll ->
        onScroll = EventHandler<ScrollEvent> { scrollEvent ->
            ScrollUtils.handleContentScrolling(scroll, scrollEvent, true, vSpeedMultiplier, hSpeedMultiplier)
        }

    } ?: ScrollUtils.createLogger().warn("Could not determine the parent ScrollPane to adjust the scroll speed of this ${this::class.qualifiedName} for.")
}

/**
 * Ensures that a specific [Node] is displayed at all. This scrolls to the node position.
 *
 * @param node The node to seek in the scroll window
 */
fun ScrollPane.ensureVisible(node: Node)
{
    // The content's local bounds count as the full scrollable extent.
    val contentBounds = content.boundsInLocal
    val width = contentBounds.width
    val height = contentBounds.height

    val bounds = content.sceneToLocal(node.localToScene(node.boundsInLocal))
    val x = bounds.maxX
    val y = bounds.maxY

    // Each scroll value is the fraction of the content size reached by the node's far edge, e.g.
    // maxY 500 in height 2000 gives 0.25; content of zero size gives a non-finite value.
    vvalue = y / height
    hvalue = x / width

    node.requestFocus()
}
