/*
 * Builds JavaFX tooltips carrying the shared show, duration and hide delays from Constants, and
 * attaches them to nodes or controls. Labeled text and control tooltips are filled from Resource
 * keys, passed through String.format only when parameters are given.
 */
package ch.dorlavo.library.desktop.core.ui

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.util.Constants
import javafx.scene.Node
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Control
import javafx.scene.control.Labeled
import javafx.scene.control.Tooltip

/**
 * Shadows the Tooltip constructor with a variant that already has the default delays.
 */
fun Tooltip(text: String, graphic: Node? = null, contentDisplay: ContentDisplay = ContentDisplay.LEFT) = Tooltip(text).applyDefaultDelays().apply {
    this.graphic = graphic
    this.contentDisplay = contentDisplay
}

fun Node.installTooltip(text: String, graphic: Node? = null, contentDisplay: ContentDisplay = ContentDisplay.LEFT) = Tooltip.install(this, Tooltip(text, graphic, contentDisplay))

/**
 * The given tooltip itself is changed to the default delays before it is installed.
 */
fun Node.installTooltip(tooltip: Tooltip) = Tooltip.install(this, tooltip.applyDefaultDelays())

fun Tooltip.applyDefaultDelays() = apply {
    showDelay = Constants.tooltipShowDelay
    showDuration = Constants.tooltipShowDuration
    hideDelay = Constants.tooltipHideDelay
}

fun <T : Control> T.updateTooltip(resource: Resource, key: String, width: FXSize? = null, wrap: Boolean? = true, parameter: Array<out Any?>? = null) = run {
    // With null or empty parameters the raw string is used without format processing.
    val tooltip = Tooltip(if (parameter.isNullOrEmpty()) resource.getSafeString(key) else  String.format(resource.getSafeString(key), *parameter)).applyDefaultDelays()
    // Null leaves the tooltip's own wrap setting unchanged.
    if (wrap != null) tooltip.isWrapText = wrap
    // Each width bound is applied only when set in FXSize.
    if (width != null) {
        if (width.min != null) tooltip.minWidth = width.min.toDouble()
        if (width.pref != null) tooltip.prefWidth = width.pref.toDouble()
        if (width.max != null) tooltip.maxWidth = width.max.toDouble()
    }
    // Replaces any tooltip the control already had.
    this.tooltip = tooltip
}

fun <T : Labeled> T.updateText(
    resource: Resource,
    key: String,
    keyTooltip: String? = null,
    widthTooltip: FXSize? = null,
    wrapTooltip: Boolean? = true,
    parameter: Array<out Any?>? = null,
    tooltipParameter: Array<Any?>? = null
) {
    this.text = if (parameter.isNullOrEmpty()) resource.getSafeString(key) else  String.format(resource.getSafeString(key), *parameter)
    // The tooltip uses its own key and tooltipParameter, not the text's parameters.
    if (keyTooltip != null) updateTooltip(resource, keyTooltip, widthTooltip, wrapTooltip, tooltipParameter)
}
