/*
 * Checks how points map to a screen and to a quarter of it, and how the notification corner
 * depends on the operating system. The mouse test moves the real pointer with java.awt.Robot, then
 * polls until getMouseLocation reports it. Screen lookups run inside fx. The quarter tests use the
 * primary screen and also screens built through reflection with shifted bounds. overrideOS is
 * global, so it is reset after every test.
 */
package ch.dorlavo.library.desktop.core.ui

import ch.dorlavo.library.desktop.core.FxTestSupport.fx
import ch.dorlavo.library.desktop.core.FxTestSupport.waitFor
import ch.dorlavo.library.desktop.core.util.OS
import ch.dorlavo.library.desktop.core.util.overrideOS
import java.awt.Robot
import javafx.geometry.Point2D
import javafx.geometry.Rectangle2D
import javafx.stage.Screen
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ScreenPositionTest {
    /**
     * Read on the FX thread once per test instance. `b` holds that screen's full bounds.
     */
    private val screen = fx { Screen.getPrimary() }
    private val b = screen.bounds

    @AfterEach
    fun reset() { overrideOS = null }

    @Test
    fun `the mouse location gives its screen and its quarter`() {
        Robot().mouseMove(100, 200)
        // The pointer move may not be visible at once, so this polls before the exact check on the
        // next lines.
        waitFor { getMouseLocation() == Point2D(100.0, 200.0) }
        val p = getMouseLocation()!!
        assertEquals(Point2D(100.0, 200.0), p)
        val s = fx { p.getScreenFromPoint() }
        assertEquals(screen, s)
        assertEquals(ScreenPosition.UPPER_LEFT, p.getPositionWithinScreen(s))
    }

    @Test
    fun `each quarter gives its position, no screen gives null`() {
        // maxX and maxY stand in for width and height, which holds only while the primary screen
        // starts at the origin. Points at 25% and 75% fall clearly inside one quarter each.
        val (w, h) = b.maxX to b.maxY
        assertEquals(ScreenPosition.UPPER_LEFT, Point2D(w * 0.25, h * 0.25).getPositionWithinScreen(screen))
        assertEquals(ScreenPosition.LOWER_LEFT, Point2D(w * 0.25, h * 0.75).getPositionWithinScreen(screen))
        assertEquals(ScreenPosition.UPPER_RIGHT, Point2D(w * 0.75, h * 0.25).getPositionWithinScreen(screen))
        assertEquals(ScreenPosition.LOWER_RIGHT, Point2D(w * 0.75, h * 0.75).getPositionWithinScreen(screen))
        // Three times the screen extent lies off every screen in this setup, so no screen is
        // found. A null screen also yields a null position.
        val outside = Point2D(w * 3, h * 3)
        assertNull(fx { outside.getScreenFromPoint() })
        assertNull(outside.getPositionWithinScreen(null))
    }

    @Test
    fun `a screen away from the origin gives the same quarters`() {
        for (minX in listOf(1920.0, -1920.0)) {
            // Screen has a non-public constructor and bounds field, so reflection builds one at x
            // = 1920 or x = -1920. Its midpoints are minX + 960 and y = 540, so +100 is left,
            // +1780 is right, 200 is upper and 900 is lower. This shows that quarters are measured
            // from the screen's own origin.
            val other = Screen::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
            Screen::class.java.getDeclaredField("bounds").apply { isAccessible = true }.set(other, Rectangle2D(minX, 0.0, 1920.0, 1080.0))
            assertEquals(ScreenPosition.UPPER_LEFT, Point2D(minX + 100, 200.0).getPositionWithinScreen(other))
            assertEquals(ScreenPosition.UPPER_RIGHT, Point2D(minX + 1780, 200.0).getPositionWithinScreen(other))
            assertEquals(ScreenPosition.LOWER_RIGHT, Point2D(minX + 1780, 900.0).getPositionWithinScreen(other))
        }
    }

    @Test
    fun `the notification position follows the OS`() {
        // Screens with a taskbar (bounds beyond the visual bounds) can't be made here; xvfb has none.
        assertEquals(b, screen.visualBounds)
        // overrideOS is set just before each query, so the map records the result for each OS.
        val byOs = OS.values().associateWith { overrideOS = it; screen.getNotificationPosition() }
        assertEquals(ScreenPosition.UPPER_RIGHT, byOs[OS.MAC])
        // Mac alone gets the upper right, and every other OS value gets the lower right.
        assertEquals(setOf(ScreenPosition.LOWER_RIGHT), (byOs - OS.MAC).values.toSet())
    }
}
