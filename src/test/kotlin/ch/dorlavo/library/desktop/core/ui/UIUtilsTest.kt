/*
 * Tests the UIUtils extension helpers. They cover grid placement and sizing through FXSize,
 * applySize, the ComboBox helpers, firing a window close request, theme-following drop shadows,
 * material buttons, tooltip installation, and text and tooltips read from a resource. Most tests
 * run inside fx. The drop-shadow tests switch the global theme, so LIGHT is restored after every
 * test.
 */
package ch.dorlavo.library.desktop.core.ui

import ch.dorlavo.library.desktop.core.FxTestSupport.fx
import ch.dorlavo.library.desktop.core.res.SimpleBaseResource
import ch.dorlavo.library.desktop.core.util.Constants
import javafx.collections.FXCollections
import javafx.scene.Scene
import javafx.scene.control.*
import javafx.scene.effect.DropShadow
import javafx.scene.layout.*
import javafx.scene.paint.Color
import javafx.scene.text.TextAlignment
import javafx.stage.Stage
import javafx.util.Duration
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.kordamp.ikonli.javafx.FontIcon
import org.kordamp.ikonli.materialdesign2.MaterialDesignA
import java.nio.file.Files
import java.nio.file.Path

class UIUtilsTest {

    @AfterEach
    fun reset() = fx { Theming.theme = Theming.Theme.LIGHT }

    @Test
    fun `form helpers place, size and wrap a label in a grid`() = fx {
        val grid = GridPane()
        // add places the node at column 1, row 2 with span 2 and returns it. wrapping turns on
        // text wrap and sets the alignment, the width from FXSize(10, 50, 100) and only the
        // preferred height.
        val label = grid.add(1, 2, colSpan = 2) { Label("long text").wrapping(FXSize(10, 50, 100), FXSize(pref = 20), TextAlignment.CENTER) }
        val single = grid.add(0, 0) { Label("k") }
        assertEquals(listOf(label, single), grid.children)
        assertEquals(listOf(1, 2, 2), listOf(GridPane.getColumnIndex(label), GridPane.getRowIndex(label), GridPane.getColumnSpan(label)))
        // Without colSpan, no span constraint is set at all.
        assertNull(GridPane.getColumnSpan(single))
        assertTrue(label.isWrapText)
        assertEquals(TextAlignment.CENTER, label.textAlignment)
        assertEquals(listOf(10.0, 50.0, 100.0), listOf(label.minWidth, label.prefWidth, label.maxWidth))
        // FXSize bounds that are left out become USE_PREF_SIZE for min and Double.MAX_VALUE for
        // max.
        assertEquals(listOf(Region.USE_PREF_SIZE, 20.0, Double.MAX_VALUE), listOf(label.minHeight, label.prefHeight, label.maxHeight))
    }

    @Test
    fun `applySize resets missing bounds and skips bound ones`() = fx {
        val region = Region().apply { minWidth = 5.0; prefWidth = 7.0; maxWidth = 9.0; minHeight = 5.0; maxHeight = 9.0 }
        // With no arguments, applySize resets min to USE_PREF_SIZE and max to Double.MAX_VALUE on
        // both axes. The preferred width of 7 stays.
        region.applySize()
        assertEquals(listOf(Region.USE_PREF_SIZE, 7.0, Double.MAX_VALUE), listOf(region.minWidth, region.prefWidth, region.maxWidth))
        assertEquals(listOf(Region.USE_PREF_SIZE, Double.MAX_VALUE), listOf(region.minHeight, region.maxHeight))
        val bound = Region()
        bound.minHeightProperty().bind(region.prefWidthProperty())
        // minHeight is bound, so it is skipped and keeps the bound value 7. Writing a bound JavaFX
        // property would throw. The width gets max 3, and the height gets pref 2 and max 3.
        bound.applySize(FXSize(max = 3), FXSize(1, 2, 3))
        assertEquals(7.0, bound.minHeight)
        assertEquals(listOf(2.0, 3.0, 3.0), listOf(bound.prefHeight, bound.maxHeight, bound.maxWidth))
    }

    @Test
    fun `combo box helpers set items, state and selection`() = fx {
        val combo = ComboBox<String>().apply { isDisable = true }
        // Replacing the items re-enables the box unless disable = true is passed, as it is further
        // down.
        combo.update(FXCollections.observableArrayList("a", "b"))
        assertFalse(combo.isDisable)
        combo.selectValue("b")
        assertEquals("b" to 1, combo.selectedItem() to combo.selectedIndex())
        combo.update(FXCollections.observableArrayList("c"), disable = true)
        assertTrue(combo.isDisable)
        assertEquals(listOf("c"), combo.items)
    }

    @Test
    fun `fireWindowCloseEvent goes through the window close request`(): Unit = fx {
        val label = Label()
        var requests = 0
        val stage = Stage().apply { scene = Scene(HBox(label), 100.0, 50.0); show() }
        stage.setOnCloseRequest { requests++; it.consume() }
        // The label finds its window and fires a close request. The handler consumes it, so the
        // stage stays open after a single request.
        label.fireWindowCloseEvent()
        assertEquals(1, requests)
        assertTrue(stage.isShowing)
        stage.onCloseRequest = null
        // With no handler left, the same request from the scene closes the stage.
        stage.scene.fireWindowCloseEvent()
        assertFalse(stage.isShowing)
        // A node that is in no scene fails with a NullPointerException.
        assertThrows(NullPointerException::class.java) { Label().fireWindowCloseEvent() }
    }

    @Test
    fun `drop shadows follow the theme until replaced or detached`() = fx {
        // Without a colour, mainDropShadow follows the theme, and with one it stays fixed.
        // Applying it after lightDropShadow replaces the earlier effect, so `replaced` follows the
        // main colours.
        val main = Region().apply { mainDropShadow() }
        val fixed = Region().apply { mainDropShadow(Color.RED) }
        val replaced = Region().apply { lightDropShadow(); mainDropShadow() }
        val root = HBox()
        val widget = Region().also { root.children += it }.apply { widgetDropShadow() }
        // Gives `widget` a scene, which makes it track theme changes.
        Scene(root)
        assertEquals(Theming.colorDropShadowTransparent, (main.effect as DropShadow).color)
        Theming.theme = Theming.Theme.DARK
        assertEquals(Theming.colorDropShadowLight, (main.effect as DropShadow).color)
        assertEquals(Color.RED, (fixed.effect as DropShadow).color)
        assertEquals(Theming.colorDropShadowLight, (replaced.effect as DropShadow).color)
        assertEquals(Theming.colorTextLightTransparent, (widget.effect as DropShadow).color)
        // Once the widget is removed from the scene, it keeps the DARK colour after the switch
        // back to LIGHT. `main` never had a scene and still follows the theme.
        root.children.clear()
        Theming.theme = Theming.Theme.LIGHT
        assertEquals(Theming.colorTextLightTransparent, (widget.effect as DropShadow).color)
        assertEquals(Theming.colorDropShadowTransparent, (main.effect as DropShadow).color)
    }

    @Test
    fun `drop shadows keep the width and height they set`() = fx {
        val size = { s: DropShadow -> s.width to s.height }
        // The forms that take a theme return a bare DropShadow: 25 × 25 for main and light, 15 ×
        // 20 for widget.
        assertEquals(25.0 to 25.0, size(mainDropShadow(Theming.Theme.LIGHT)))
        assertEquals(25.0 to 25.0, size(lightDropShadow(Theming.Theme.LIGHT)))
        assertEquals(15.0 to 20.0, size(widgetDropShadow(Theming.Theme.DARK)))
    }

    @Test
    fun `material button carries its icon and joins containers that hold children`() = fx {
        val bar = HBox()
        // The button is appended to the HBox. The trailing block runs on the button, and hiding it
        // also unmanages it.
        val button = bar.materialButton(MaterialDesignA.ARROW_RIGHT, "Next", 16, Color.RED) { isVisible = false }
        assertEquals(listOf(button), bar.children)
        val icon = button.graphic as FontIcon
        assertEquals(listOf(MaterialDesignA.ARROW_RIGHT, 16, Color.RED), listOf(icon.iconCode, icon.iconSize, icon.iconColor))
        assertEquals(-1.0, icon.translateY)
        assertFalse(button.isManaged)
        val scroll = ScrollPane()
        // A ScrollPane holds content rather than children, so the button becomes its content.
        assertSame(scroll.materialButton(MaterialDesignA.ARROW_RIGHT), scroll.content)
    }

    @Test
    fun `installed tooltips get the shared delays`() = fx {
        val label = Label()
        label.installTooltip("hint")
        // The tooltip is found under the properties key that JavaFX's Tooltip.install uses.
        val tip = label.properties["javafx.scene.control.Tooltip"] as Tooltip
        assertEquals("hint", tip.text)
        assertEquals(listOf(Constants.tooltipShowDelay, Constants.tooltipShowDuration, Constants.tooltipHideDelay),
            listOf(tip.showDelay, tip.showDuration, tip.hideDelay))
        val own = Tooltip("own").apply { showDelay = Duration.ONE; hideDelay = Duration.ONE }
        // A tooltip passed in has its own delays overwritten with the shared ones.
        label.installTooltip(own)
        assertEquals(Constants.tooltipShowDelay to Constants.tooltipHideDelay, own.showDelay to own.hideDelay)
    }

    @Test
    fun `updateText fills text and tooltip from the resource`(@TempDir dir: Path) {
        // The pct entry holds a bare % with no placeholder. The resource reads from the temporary
        // directory instead of the classpath.
        Files.writeString(dir.resolve("strings.properties"), "title=Hello %s\ntip=Tip for %s\npct=100%\n")
        val res = object : SimpleBaseResource(dir.toString(), useClasspath = false) {}
        fx {
            val label = Label()
            // Text arguments and tooltip arguments are formatted separately. The FXSize sizes the
            // tooltip, and false turns its wrapping off.
            label.updateText(res, "title", "tip", FXSize(1, 2, 300), false, arrayOf("Bob"), arrayOf("Ann"))
            assertEquals("Hello Bob", label.text)
            val tip = label.tooltip
            assertEquals("Tip for Ann", tip.text)
            assertFalse(tip.isWrapText)
            assertEquals(listOf(1.0, 2.0, 300.0), listOf(tip.minWidth, tip.prefWidth, tip.maxWidth))
            // "100%" survives unformatted. With no tooltip key given, the existing tooltip
            // instance stays.
            label.updateText(res, "pct")
            assertEquals("100%", label.text)
            assertSame(tip, label.tooltip)
            // A missing key shows as the key wrapped in exclamation marks, and the rebuilt tooltip
            // wraps again.
            label.updateTooltip(res, "missing")
            assertEquals("!missing!", label.tooltip.text)
            assertTrue(label.tooltip.isWrapText)
        }
    }
}
