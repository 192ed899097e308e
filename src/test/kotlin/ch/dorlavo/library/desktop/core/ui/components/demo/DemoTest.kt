/*
 * Starts the demo application once for the whole class and drives it like a user. `start` builds
 * the stage and runs `Demo`. `tab` selects a tab by title and splits its BorderPane into the
 * sidebar and the live component. Each test then changes sidebar controls and checks the
 * component's properties or snapshot pixels. All tests share one stage, so state left by one test,
 * such as a tab selection or a toggled checkbox, is visible to the next.
 */
package ch.dorlavo.library.desktop.core.ui.components.demo

import ch.dorlavo.library.desktop.core.FxTestSupport.fx
import ch.dorlavo.library.desktop.core.FxTestSupport.waitFor
import ch.dorlavo.library.desktop.core.ui.components.CardAnimationBackground
import ch.dorlavo.library.desktop.core.ui.components.FluidBackground
import ch.dorlavo.uxtest.ui.animation.SegmentedButton
import ch.dorlavo.uxtest.ui.animation.Switch
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.control.CheckBox
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.Slider
import javafx.scene.control.TabPane
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.paint.Color
import javafx.scene.shape.Rectangle
import javafx.stage.Stage
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class DemoTest {
    companion object {
        private lateinit var stage: Stage

        @BeforeAll @JvmStatic
        fun start() = fx { stage = Stage(); Demo().start(stage) }

        @AfterAll @JvmStatic
        fun close() = fx { stage.close() }
    }

    /**
     * Flattens the subtree depth-first in pre-order, the node itself first.
     */
    private fun Node.nodes(): List<Node> =
        listOf(this) + ((this as? Parent)?.childrenUnmodifiable?.flatMap { it.nodes() } ?: emptyList())

    /**
     * Waiting for a positive centre width ensures the newly selected tab has been laid out before
     * sizes or pixels are read.
     */
    private fun tab(title: String): Pair<Pane, Node> {
        val content = fx {
            val tabs = stage.scene.root as TabPane
            tabs.tabs.first { it.text == title }.also { tabs.selectionModel.select(it) }.content as BorderPane
        }
        assertTrue(waitFor { content.center.layoutBounds.width > 0 })
        return content.left as Pane to content.center
    }

    /**
     * Arguments in order: type, local and screen coordinates (1, 1), primary button, click count
     * 1, no modifiers, primary button down, no other buttons, not synthesized, no popup trigger,
     * still since press, no pick result.
     */
    private fun click(n: Node) = n.fireEvent(MouseEvent(MouseEvent.MOUSE_CLICKED, 1.0, 1.0, 1.0, 1.0,
        MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, true, null))

    /**
     * Samples 100 points along the diagonal: for a 400x300 node, sample 50 reads (200, 150).
     */
    private fun Node.pixels() = snapshot(null, null).let { img ->
        (0 until 100).map { img.pixelReader.getArgb((it * img.width / 100).toInt(), (it * img.height / 100).toInt()) }
    }

    /**
     * Reads a single pixel near the top-left corner of a fresh snapshot.
     */
    private fun Node.corner(): Color = snapshot(null, null).pixelReader.getColor(2, 2)

    @Test
    fun `demo opens one window with four tabs each a sidebar beside its live component`() {
        val titles = fx { stage.isShowing to (stage.scene.root as TabPane).tabs.map { it.text } }
        // Expected tab titles, in order, with the window showing.
        assertEquals(true to listOf("Fluid Background", "Card Animation Background", "Switch", "Segmented Button"), titles)
        // Each tab's live area must contain exactly this many instances of its type, e.g. five
        // switches and three segmented buttons.
        val expected = listOf(FluidBackground::class.java to 1, CardAnimationBackground::class.java to 1,
            Switch::class.java to 5, SegmentedButton::class.java to 3)
        titles.second.zip(expected).forEach { (title, type) ->
            val (side, live) = tab(title)
            fx {
                assertEquals("Settings", (side.children.first() as Label).text)
                // `isInstance` also counts subclasses; the title is the failure message, to name
                // the failing tab.
                assertEquals(type.second, live.nodes().count { type.first.isInstance(it) }, title)
            }
        }
    }

    @Test
    fun `fluid sidebar drives speed fps mode themes and colour presets`() {
        val (side, live) = tab("Fluid Background")
        val fb = fx { live.nodes().filterIsInstance<FluidBackground>().single() }
        val sliders = fx { side.children.filterIsInstance<Slider>() }
        @Suppress("UNCHECKED_CAST") val boxes = fx { side.children.filterIsInstance<ComboBox<Any>>() }
        // The sidebar's first slider is expected to drive speed and the second the target FPS.
        fx { sliders[0].value = 3.0; sliders[1].value = 30.0 }
        assertEquals(3.0 to 30.0, fx { fb.speed to fb.targetFPS })

        // The third combo box holds colour presets; "Sunset" should turn the corner strongly red
        // with little blue.
        fx { boxes[2].selectionModel.select("Sunset") }
        assertTrue(waitFor { fb.corner().let { it.red > 0.8 && it.blue < 0.2 } })
        // The first combo box sets the mode; in STATIC, samples taken 150 ms apart must match.
        fx { boxes[0].selectionModel.select(FluidBackground.Mode.STATIC) }
        val still = fx { fb.pixels() }
        Thread.sleep(150)
        assertTrue(fx { still == fb.pixels() })

        // The second combo box applies a theme: DARK sets speed to 0.75 and repaints even a STATIC
        // background, making it blue-dominant.
        fx { boxes[1].selectionModel.select(FluidBackground.Themes.DARK) }
        assertEquals(0.75, fx { fb.speed })
        assertTrue(waitFor { still != fb.pixels() && fb.corner().let { it.blue > it.red + 0.3 } })
    }

    @Test
    fun `card sidebar drives speed fps mode and colour presets`() {
        val (side, live) = tab("Card Animation Background")
        val cb = fx { live.nodes().filterIsInstance<CardAnimationBackground>().single() }
        val sliders = fx { side.children.filterIsInstance<Slider>() }
        @Suppress("UNCHECKED_CAST") val boxes = fx { side.children.filterIsInstance<ComboBox<Any>>() }
        // The default card preset is expected to be blue-dominant at the corner.
        assertTrue(waitFor { cb.corner().let { it.blue > it.red } })
        fx {
            sliders[0].value = 7.0; sliders[1].value = 20.0
            boxes[0].selectionModel.select(CardAnimationBackground.AnimationMode.WAVE)
            // The "Security" preset should make the corner red-dominant, checked below.
            boxes[1].selectionModel.select("Security")
        }
        assertEquals(listOf(7.0, 20.0, CardAnimationBackground.AnimationMode.WAVE), fx { listOf(cb.speed, cb.targetFPS, cb.mode) })
        assertTrue(waitFor { cb.corner().let { it.red > it.blue } })
    }

    @Test
    fun `switches toggle with their animation and the checkbox disables them all`() {
        val (side, live) = tab("Switch")
        val switches = fx { live.nodes().filterIsInstance<Switch>() }
        // The third switch is the one whose selected track is orange.
        val orange = switches[2]
        fx { click(orange) }
        assertTrue(fx { orange.isSelected })
        val track = fx { orange.childrenUnmodifiable[0] as Rectangle }
        val thumb = fx { orange.childrenUnmodifiable[1] }
        // When selected, the thumb rests 2 px from the right edge: on a 50 px switch with a 20 px
        // thumb, `layoutX` = 50 - 20 - 2 = 28.
        assertTrue(waitFor { track.fill == Color.ORANGE && thumb.layoutX == orange.width - thumb.layoutBounds.width - 2 })

        val disable = fx { side.children.filterIsInstance<CheckBox>().single() }
        // The checkbox disables every switch, so the click on the first one must not select it;
        // the selected orange switch shows a brown track while disabled.
        fx { disable.fire(); click(switches[0]) }
        assertTrue(fx { switches.all { it.isDisabled } && !switches[0].isSelected && track.fill == Color.BROWN })
        // Firing the checkbox again re-enables the switches, and the same click now selects the
        // first one.
        fx { disable.fire(); click(switches[0]) }
        assertTrue(fx { switches.none { it.isDisabled } && switches[0].isSelected })
    }

    @Test
    fun `segmented buttons select on click with a moving highlight and the checkbox disables them`() {
        val (side, live) = tab("Segmented Button")
        val buttons = fx { live.nodes().filterIsInstance<SegmentedButton<*>>() }
        val first = buttons[0]
        // The segment views are the children of the single HBox inside the button; the highlight
        // rectangle is the button's second child.
        val views = fx { first.nodes().filterIsInstance<HBox>().single().children }
        val highlight = fx { first.childrenUnmodifiable[1] as Rectangle }
        fx { click(views[2]) }
        assertEquals(fx { first.items[2] }, fx { first.selectedItem })
        // The highlight slides to the clicked segment: its x is the segment's `layoutX` plus the
        // border width, and its width matches the segment.
        assertTrue(waitFor { highlight.x == views[2].layoutX + first.borderWidth && highlight.width == views[2].layoutBounds.width })

        val disable = fx { side.children.filterIsInstance<CheckBox>().single() }
        // A click while disabled must leave the selection on item 2.
        fx { disable.fire(); click(views[0]) }
        assertTrue(fx { buttons.all { it.isDisabled } })
        assertEquals(fx { first.items[2] }, fx { first.selectedItem })
        fx { disable.fire() }
        assertFalse(fx { first.isDisabled })
    }
}
