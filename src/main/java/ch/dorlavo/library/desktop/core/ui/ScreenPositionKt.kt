@file:JvmName("ScreenPositionKt")

package ch.dorlavo.library.desktop.core.ui

import ch.dorlavo.library.desktop.core.util.OS
import ch.dorlavo.library.desktop.core.util.getOS

import java.awt.MouseInfo

import javafx.geometry.Point2D
import javafx.geometry.Rectangle2D
import javafx.stage.Screen

/**
 * Retrieves the current mouse location as a [Point2D] object.
 *
 * Note: Might return null, if the JVM could not retrieve the current location!
 */
fun getMouseLocation(): Point2D?
{
    val location = MouseInfo.getPointerInfo()?.location
    // The AWT pointer location has integer coordinates; they are widened to doubles for JavaFX.
    return location?.let { point ->
        Point2D(point.x.toDouble(), point.y.toDouble()) }
}

/**
 * Returns the screen that contains this point.
 *
 * Returns null, if this point is not contained in any screen.
 */
fun Point2D.getScreenFromPoint(): Screen?
{
    // A zero-sized rectangle at the point asks which screens contain that point.
    val screens = Screen.getScreensForRectangle(
        x, y, 0.0, 0.0)

    // When several screens match, the first is used; none gives null.
    return screens.firstOrNull()
}

/**
 * Returns the position that this point has within the given screen.
 *
 * Returns null, if the point does not lie in any screen quarter or if no screen is given.
 */
fun Point2D.getPositionWithinScreen(screen: Screen?): ScreenPosition?
{
    val position: ScreenPosition?

    val bounds = screen?.bounds
    if (bounds != null)
    {
        val upperLeft = Rectangle2D(bounds.minX, bounds.minY, bounds.width / 2, bounds.height / 2)
        val lowerLeft = Rectangle2D(bounds.minX, bounds.minY, bounds.width / 2, bounds.height)
        val upperRight = Rectangle2D(bounds.minX, bounds.minY, bounds.width, bounds.height / 2)
        val lowerRight = Rectangle2D(bounds.minX, bounds.minY, bounds.width, bounds.height)

        // The four rectangles share one origin and grow to the full bounds, so each quarter is
        // picked by its membership pattern; any other pattern gives null.
        val (inUl, inLl, inUr, inLr) = listOf(
            upperLeft.contains(this),
            lowerLeft.contains(this),
            upperRight.contains(this),
            lowerRight.contains(this)
        )

        val (ul, ll, ur, lr) = listOf(
            inUl && inLl && inUr && inLr,
            !inUl && inLl && !inUr && inLr,
            !inUl && !inLl && inUr && inLr,
            !inUl && !inLl && !inUr && inLr
        )

        position = when
        {
            ul -> ScreenPosition.UPPER_LEFT
            ll -> ScreenPosition.LOWER_LEFT
            ur -> ScreenPosition.UPPER_RIGHT
            lr -> ScreenPosition.LOWER_RIGHT

            else -> null
        }
    }
    else position = null

    return position
}

/**
 * Returns the optimal position a notification should take on this screen depending on the users OS.
 */
fun Screen.getNotificationPosition(): ScreenPosition
{
    val b = bounds
    val vb = visualBounds

    // Visual bounds exclude the taskbar or dock, so a side where they stop short holds it, e.g.
    // bounds maxY 1080 versus visual maxY 1040 means atBottom.
    val atTop = b.minY < vb.minY
    val atBottom = b.maxY > vb.maxY

    val atLeft = b.minX < vb.minX
    val atRight = b.maxX > vb.maxX

    // With no else branch, every OS value needs its own case here.
    val position: ScreenPosition = when (getOS())
    {
        OS.WINDOWS -> ScreenPosition.LOWER_RIGHT
        OS.WINDOWS_LEGACY -> when
        {
            atTop -> ScreenPosition.UPPER_RIGHT
            atBottom || atRight -> ScreenPosition.LOWER_RIGHT
            atLeft -> ScreenPosition.LOWER_LEFT
            else -> ScreenPosition.LOWER_RIGHT
        }
        OS.MAC -> ScreenPosition.UPPER_RIGHT
        OS.LINUX -> when
        {
            atTop -> ScreenPosition.UPPER_RIGHT
            atBottom -> ScreenPosition.LOWER_RIGHT
            atLeft -> ScreenPosition.LOWER_LEFT
            atRight -> ScreenPosition.LOWER_RIGHT
            else -> ScreenPosition.LOWER_RIGHT
        }
        OS.UNKNOWN -> ScreenPosition.LOWER_RIGHT
    }

    return position
}
