/*
 * Tests the helpers that fetch a file's system icon and the DesktopAction wrapper around
 * java.awt.Desktop. The icon arrives asynchronously, so tests poll with waitFor and read results
 * through fx.
 */
package ch.dorlavo.library.desktop.core.ui

import ch.dorlavo.library.desktop.core.FxTestSupport.fx
import ch.dorlavo.library.desktop.core.FxTestSupport.waitFor
import java.awt.Desktop
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import javafx.application.Platform
import javafx.scene.control.Label
import javafx.scene.image.ImageView
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DesktopUtilsTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `setFileSystemImageToGraphic puts the file's system icon on a label`() {
        val label = fx { Label() }
        // Called from the test thread; the block sets only fitWidth, while the check below also
        // expects a fitHeight of 16.
        label.setFileSystemImageToGraphic(Files.createFile(dir.resolve("a.txt"))) { fitWidth = 32.0 }
        assertTrue(waitFor { label.graphic != null })
        val view = fx { label.graphic as ImageView }
        assertTrue(view.image.width > 0)
        assertEquals(32.0 to 16.0, view.fitWidth to view.fitHeight)
    }

    @Test
    fun `getFileSystemImage calls op on the FX thread, never for a missing path`() {
        val calls = mutableListOf<Boolean>()
        dir.resolve("missing").getFileSystemImage { calls += false }
        dir.getFileSystemImage { calls += Platform.isFxApplicationThread() }
        assertTrue(waitFor { calls.isNotEmpty() })
        // invokeAndWait returns only after events already queued on the Swing event thread have
        // run, so a late call for the missing path would be in calls before the check.
        SwingUtilities.invokeAndWait {}
        fx { assertEquals(listOf(true), calls) }
    }

    /**
     * Desktop.getDesktop throws where desktop support is missing; desktop is then null and every
     * action is expected to refuse.
     */
    @Test
    fun `execute refuses unsupported actions and bad arguments`() {
        // A supported action with good arguments would start an external program, so it is not run here.
        val desktop = runCatching { Desktop.getDesktop() }.getOrNull()
        val file = Files.createFile(dir.resolve("b.txt"))
        val uri = URI("https://example.org")
        for (action in DesktopAction.values()) {
            // Each DesktopAction is mapped to the Desktop.Action of the same name.
            if (desktop?.isSupported(Desktop.Action.valueOf(action.name)) != true) {
                assertFalse(action.execute(file, uri), "$action")
            } else if (action < DesktopAction.MAIL) {
                assertFalse(action.execute(null, uri), "$action")
                assertFalse(action.execute(dir.resolve("missing"), uri), "$action")
            } else {
                assertFalse(action.execute(file, null), "$action")
            }
        }
    }
}
