/*
 * Tests the Chip label and the ToggleChip. For Chip it covers the text and colour, the action-hint
 * icon and where it sits, the pseudo class that picks its colouring and the rounded shape. For
 * ToggleChip it covers the secondary style class.
 */
package ch.dorlavo.library.desktop.core.ui

import ch.dorlavo.library.desktop.core.FxTestSupport.fx
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Label
import javafx.scene.control.ToggleGroup
import javafx.scene.paint.Color
import javafx.scene.shape.Rectangle
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.kordamp.ikonli.javafx.FontIcon
import org.kordamp.ikonli.materialdesign2.MaterialDesignA

class ChipTest {

    @Test
    fun `chip shows its text, colouring and action hint`() = fx {
        val chip = Chip("Go", Color.RED, MaterialDesignA.ARROW_RIGHT, coloring = ChipPseudoClasses.SPEED)
        assertTrue("chip" in chip.styleClass)
        assertEquals("Go", chip.text)
        assertEquals(Color.RED, chip.textFill)
        assertTrue(ChipPseudoClasses.SPEED in chip.pseudoClassStates)
        assertFalse(ChipPseudoClasses.ITR in chip.pseudoClassStates)
        // The hint is a nested label holding a FontIcon tinted with the chip's colour.
        val hint = chip.graphic as Label
        assertEquals(listOf("label", "action-hint"), hint.styleClass)
        val icon = hint.graphic as FontIcon
        assertEquals(MaterialDesignA.ARROW_RIGHT, icon.iconCode)
        assertEquals(Color.RED, icon.iconColor)
        assertEquals(ContentDisplay.LEFT, chip.contentDisplay)
        assertNull(chip.shape)
    }

    @Test
    fun `hint positions that hide a part fall back to the right`() = fx {
        // GRAPHIC_ONLY would hide the chip's text, so RIGHT is used instead; TOP hides nothing and
        // is kept.
        assertEquals(ContentDisplay.RIGHT, Chip("a", actionHint = MaterialDesignA.ARROW_RIGHT, actionHintPosition = ContentDisplay.GRAPHIC_ONLY).contentDisplay)
        assertEquals(ContentDisplay.TOP, Chip("a", actionHint = MaterialDesignA.ARROW_RIGHT, actionHintPosition = ContentDisplay.TOP).contentDisplay)
        // With no hint the requested position is not applied, and the text defaults to empty.
        val bare = Chip(actionHintPosition = ContentDisplay.TOP)
        assertEquals("", bare.text)
        assertNull(bare.graphic)
        assertEquals(ContentDisplay.LEFT, bare.contentDisplay)
    }

    @Test
    fun `rounded chip shape follows its size`() = fx {
        val chip = Chip("r", shapeIsRoundedRectangle = true)
        // The shape follows the resize: width 100 and arc height 30 times
        // defaultRoundedArcMultiplier.
        chip.resize(100.0, 30.0)
        val shape = chip.shape as Rectangle
        assertEquals(100.0, shape.width)
        assertEquals(30.0 * defaultRoundedArcMultiplier, shape.arcHeight)
    }

    @Test
    fun `toggle chip is secondary exactly while unselected`() = fx {
        val group = ToggleGroup()
        val a = ToggleChip("a", toggleGroup = group)
        val b = ToggleChip("b", toggleGroup = group)
        // An unselected chip carries secondary exactly once; after b takes the selection, a gets
        // it back without a duplicate.
        assertEquals(1, a.styleClass.count { it == "secondary" })
        a.isSelected = true
        assertFalse("secondary" in a.styleClass)
        b.isSelected = true
        assertFalse(a.isSelected)
        assertEquals(1, a.styleClass.count { it == "secondary" })
        assertFalse("secondary" in b.styleClass)
    }
}
