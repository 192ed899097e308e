package ch.dorlavo.library.desktop.core.ui

import javafx.scene.control.ScrollPane
import javafx.scene.input.ScrollEvent

object ScrollUtils {

    /**
     * Scrolls the pane by the event's deltas times the multipliers. A pixel is converted to the
     * vvalue/hvalue range through the content's size beyond the viewport, as the ScrollPane itself
     * does, so a multiplier of 1.0 scrolls as far as the ScrollPane alone. An axis along which the
     * content fits does not move.
     */
    fun handleContentScrolling(scrollPane: ScrollPane, event: ScrollEvent, consume: Boolean, vSpeedMultiplier: Double, hSpeedMultiplier: Double) {
        val content = scrollPane.content
        if (content != null) {
            val extraHeight = content.layoutBounds.height - scrollPane.viewportBounds.height
            if (extraHeight > 0) {
                val delta = -event.deltaY * vSpeedMultiplier * (scrollPane.vmax - scrollPane.vmin) / extraHeight
                scrollPane.vvalue = (scrollPane.vvalue + delta).coerceIn(scrollPane.vmin, scrollPane.vmax)
            }
            val extraWidth = content.layoutBounds.width - scrollPane.viewportBounds.width
            if (extraWidth > 0) {
                val delta = -event.deltaX * hSpeedMultiplier * (scrollPane.hmax - scrollPane.hmin) / extraWidth
                scrollPane.hvalue = (scrollPane.hvalue + delta).coerceIn(scrollPane.hmin, scrollPane.hmax)
            }
        }
        if (consume) event.consume()
    }
}
