package ch.dorlavo.library.desktop.core.ui

/**
 * Representation of a screen position in typical anchor points.
 */
enum class ScreenPosition
{
    // Anchors name screen corners, as picked for placing notifications.
    UPPER_LEFT,
    LOWER_LEFT,
    UPPER_RIGHT,
    LOWER_RIGHT
}
