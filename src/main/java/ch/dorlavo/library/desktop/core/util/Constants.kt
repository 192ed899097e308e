package ch.dorlavo.library.desktop.core.util

import javafx.util.Duration

/**
 * Values shared across the library.
 */
object Constants {
    /* Tooltip delays, applied by Tooltip.applyDefaultDelays */
    val tooltipShowDelay: Duration = Duration.millis(500.0)
    val tooltipShowDuration: Duration = Duration.seconds(10.0)
    val tooltipHideDelay: Duration = Duration.millis(200.0)
}
