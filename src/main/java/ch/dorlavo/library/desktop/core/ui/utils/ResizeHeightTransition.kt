package ch.dorlavo.library.desktop.core.ui.utils

import javafx.animation.Animation
import javafx.animation.Transition
import javafx.scene.layout.Region
import javafx.util.Duration

/**
 * Moves the region's min, pref and max height together from its height when the transition starts
 * to toHeight, so the region really takes that height (a VBox shrinks to 0).
 */
class ResizeHeightTransition(duration: Duration, private val region: Region, private val toHeight: Double) : Transition() {

    private var fromHeight = region.height

    init {
        cycleDuration = duration
        // The start height is read on each start from stopped, not on resuming from a pause.
        statusProperty().addListener { _, old, new ->
            if (old == Animation.Status.STOPPED && new == Animation.Status.RUNNING) fromHeight = region.height
        }
    }

    override fun interpolate(frac: Double) {
        val height = fromHeight + (toHeight - fromHeight) * frac
        region.minHeight = height
        region.prefHeight = height
        region.maxHeight = height
    }
}
