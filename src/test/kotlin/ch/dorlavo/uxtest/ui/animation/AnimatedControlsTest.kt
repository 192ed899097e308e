/*
 * Tests the Switch and SegmentedButton controls and their builder extension functions. Each test
 * builds controls on the FX thread through fx, shows them in the shared Stage and fires synthetic
 * clicks. It then checks the controls' internal child nodes either at once or by polling with
 * waitFor until the animations settle. The child-index accessors below fix the child order the
 * controls are expected to use.
 */
package ch.dorlavo.uxtest.ui.animation

import ch.dorlavo.library.desktop.core.FxTestSupport.fx
import ch.dorlavo.library.desktop.core.FxTestSupport.waitFor
import ch.dorlavo.library.desktop.core.ui.Theming
import javafx.collections.FXCollections
import javafx.css.PseudoClass
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.scene.shape.Circle
import javafx.scene.shape.Rectangle
import javafx.stage.Stage
import javafx.util.Duration
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AnimatedControlsTest {
    /**
     * The stage is created on the FX thread when the test instance is built, and close shuts it
     * after every test so windows do not pile up.
     */
    private val stage = fx { Stage() }
    private val selected = PseudoClass.getPseudoClass("selected")

    @AfterEach
    fun close() = fx { stage.close() }

    /**
     * Puts root in a 300 by 200 scene on the FX thread, then waits on the test thread until layout
     * gives root a nonzero width, so later geometry checks see laid-out sizes.
     */
    private fun <T : Pane> show(root: T): T = fx { stage.scene = Scene(root, 300.0, 200.0); stage.show(); root }
        .also { assertTrue(waitFor { root.width > 0 }) }

    /**
     * Builds a primary-button MOUSE_CLICKED event with a click count of 1 at (1, 1) and fires it
     * straight at the node, so no real pointer or hit testing is involved.
     */
    private fun click(n: Node) = n.fireEvent(MouseEvent(MouseEvent.MOUSE_CLICKED, 1.0, 1.0, 1.0, 1.0,
        MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, true, null))

    /**
     * These accessors expect the track at child 0, the thumb or highlight at child 1 and the
     * segment HBox at child 2; a different child order makes the casts throw ClassCastException.
     */
    private val Region.track get() = childrenUnmodifiable[0] as Rectangle
    private val Switch.thumb get() = childrenUnmodifiable[1] as StackPane
    private val SegmentedButton<*>.highlight get() = childrenUnmodifiable[1] as Rectangle
    private val SegmentedButton<*>.views get() = (childrenUnmodifiable[2] as HBox).children.map { it as StackPane }

    /**
     * The first child of a segment view holds the stacked label layers whose opacities are
     * cross-faded.
     */
    private fun StackPane.labels() = (children[0] as StackPane).children

    @Test
    fun `switch and segmentedButton builders give controls that toggle and select on click`() {
        // These are lateinit because they are assigned inside the builder lambda that runs on the
        // FX thread.
        lateinit var sw: Switch
        lateinit var seg: SegmentedButton<String>
        show(fx {
            VBox().apply { sw = switch(); seg = segmentedButton { item("a", "A"); item("b", "B") } }
        })
        fx { click(sw); click(seg.views[1]) }
        assertTrue(fx { sw.isSelected && seg.selectedItem?.value == "b" })
        // At rest the thumb sits 2 px from the right edge, and the highlight matches the second
        // segment, shifted right by borderWidth.
        assertTrue(waitFor {
            sw.track.fill == Theming.colorSpeed && sw.thumb.layoutX == sw.width - sw.thumb.width - 2 &&
                seg.highlight.x == seg.views[1].layoutX + seg.borderWidth && seg.highlight.width == seg.views[1].width
        })
    }

    @Test
    fun `switch builder attaches the switch and applies its arguments after op unless null`() {
        val parent = Pane()
        val sw = fx {
            parent.switch(isSelected = true, thumbOffScale = null, trackOnColor = Color.RED) {
                isSelected = false; thumbOffScale = 0.3; thumbOnScale = 2.0; trackOnColor = Color.BLUE
            }
        }
        assertEquals(listOf(sw), parent.children)
        // Non-null arguments, defaults included, are applied after op, so they win. isSelected
        // true replaces op's false and RED replaces BLUE, while op's thumbOnScale 2.0 gives way to
        // 0.9. Only thumbOffScale, passed as null, keeps op's 0.3.
        assertEquals(listOf(true, 0.3, 0.9, Color.RED, Color.web("#878787")),
            listOf(sw.isSelected, sw.thumbOffScale, sw.thumbOnScale, sw.trackOnColor, sw.trackDisabledColor))
    }

    @Test
    fun `switch animates thumb position scale colour and content, setSelected without animation jumps`() {
        val on = Circle(5.0)
        val off = Circle(5.0)
        // Assigning thumbOnNode twice checks that the replaced Circle is dropped, leaving exactly
        // [on, off] in the thumb.
        val sw = fx { Switch().apply { thumbOffScale = 0.6; thumbOnScale = 1.0; thumbOnNode = Circle(); thumbOnNode = on; thumbOffNode = off } }
        show(StackPane(sw))
        fx {
            assertEquals(listOf(on, off), (sw.thumb.children[0] as StackPane).children)
            // In the off state the thumb is at x = 2 with scale 0.6, on is hidden and off is
            // visible.
            assertEquals(listOf(2.0, 0.6, 0.0, 1.0), listOf(sw.thumb.layoutX, sw.thumb.scaleX, on.opacity, off.opacity))
            sw.animationDuration = Duration.seconds(1.0)
            click(sw)
        }
        // With a 1 s duration the polling catches the thumb strictly between 2 and 21, which shows
        // the move is interpolated rather than a jump.
        assertTrue(waitFor { sw.thumb.layoutX > 3 && sw.thumb.layoutX < 21 })
        assertTrue(waitFor {
            sw.thumb.layoutX == 22.0 && sw.thumb.scaleX == 1.0 && on.opacity == 1.0 && off.opacity == 0.0 && sw.track.fill == sw.trackOnColor
        })
        fx {
            // With animated = false, every value returns to its off state within the same FX call.
            sw.setSelected(false, animated = false)
            assertEquals(listOf(2.0, 0.6, 0.0, 1.0), listOf(sw.thumb.layoutX, sw.thumb.scaleX, on.opacity, off.opacity))
            assertEquals(sw.trackOffColor, sw.track.fill)
        }
    }

    @Test
    fun `disabled switch ignores clicks and shows its disabled colours, thumb radius stays within half the height`() {
        val sw = fx {
            Switch().apply {
                borderColor = Color.BLUE; borderDisabledColor = Color.RED; thumbDisabledColor = Color.GRAY; borderRadius = 40.0
            }
        }
        show(StackPane(sw))
        fx {
            // A borderRadius of 40 still gives a thumb corner radius of 15, so the radius is
            // capped.
            assertEquals(15.0, sw.thumb.background.fills[0].radii.topLeftHorizontalRadius)
            assertEquals(Color.BLUE, sw.track.stroke)
            sw.isDisable = true
            click(sw)
            assertFalse(sw.isSelected)
            assertEquals(listOf(sw.trackDisabledColor, Color.RED, Color.GRAY),
                listOf(sw.track.fill, sw.track.stroke, sw.thumb.background.fills[0].fill))
        }
    }

    @Test
    fun `segmentedButton builder sets colours, keeps defaults for null, selects the first item and attaches`() {
        val parent = Pane()
        val items = FXCollections.observableArrayList(SegmentedButton.Item("a", "A"), SegmentedButton.Item("b", "B"))
        // trackColor = null keeps the default, and op appends "c" after the two items passed in.
        val seg = fx { parent.segmentedButton(trackColor = null, borderRadius = 4.0, items = items) { item("c", "C") } }
        assertEquals(listOf(seg), parent.children)
        assertEquals(listOf(Color.web("#e5e5ea"), Theming.colorHeaderBar, Color.BLACK, 4.0),
            listOf(seg.trackColor, seg.highlightColor, seg.borderColor, seg.borderRadius))
        assertEquals(items[0], seg.selectedItem)
        assertEquals(listOf("a", "b", "c"), seg.items.map { it.value })
        assertEquals(3, seg.views.size)
    }

    @Test
    fun `segment click moves the highlight and cross-fades the labels, setSelectedItem without animation jumps`() {
        // Selects the first of three Int items before the control is shown.
        val seg = fx { SegmentedButton<Int>().apply { (1..3).forEach { item(it, "$it") }; selectedItem = items[0] } }
        show(StackPane(seg))
        assertTrue(waitFor { seg.highlight.width > 0 })
        // The views are read only after the highlight has a width, so their layoutX values are
        // final.
        val (a, _, c) = fx { seg.views }
        fx {
            // The selected view shows its second label layer and hides the first.
            assertEquals(listOf(0.0, 1.0), a.labels().map { it.opacity })
            seg.animationDuration = Duration.seconds(1.0)
            click(c)
        }
        // Mid-animation the highlight lies at least 2 px away from both a and c.
        assertTrue(waitFor { seg.highlight.x > a.layoutX + 2 && seg.highlight.x < c.layoutX - 2 })
        assertTrue(waitFor { seg.highlight.x == c.layoutX + seg.borderWidth && seg.highlight.width == c.width })
        fx {
            // After the switch, a shows its unselected layer and c its selected one.
            assertEquals(listOf(1.0, 0.0, 0.0, 1.0), a.labels().map { it.opacity } + c.labels().map { it.opacity })
            assertEquals(false to true, a.pseudoClassStates.contains(selected) to c.pseudoClassStates.contains(selected))
            // The highlight is inset by borderWidth at the top and bottom.
            assertEquals(listOf(seg.borderWidth, seg.height - 2 * seg.borderWidth), listOf(seg.highlight.y, seg.highlight.height))
            seg.setSelectedItem(seg.items[0], animated = false)
            assertEquals(a.layoutX + seg.borderWidth to a.width, seg.highlight.x to seg.highlight.width)
            assertEquals(listOf(0.0, 1.0), a.labels().map { it.opacity })
            seg.setSelectedItem(seg.items[2], animated = false)
        }
        // After a pause, the jump to the third item is checked again.
        Thread.sleep(200)
        fx {
            assertEquals(c.layoutX + seg.borderWidth to listOf(0.0, 1.0), seg.highlight.x to c.labels().map { it.opacity })
            seg.setSelectedItem(null, animated = false)
            // With no selected item, the highlight width collapses to 0.
            assertEquals(0.0, seg.highlight.width)
        }
    }

    @Test
    fun `disabled segmented button ignores clicks and uses disabled colours, rebuild shows the selection at once`() {
        val seg = fx { SegmentedButton<Int>().apply { item(1, "1"); item(2, "2"); selectedItem = items[1]; borderWidth = 10.0 } }
        show(StackPane(seg))
        fx {
            // With a border of 10 the highlight has no arc; dropping the border to 1 gives an arc
            // width of 14.
            assertEquals(0.0, seg.highlight.arcWidth)
            seg.borderWidth = 1.0
            assertEquals(14.0, seg.highlight.arcWidth)
            seg.isDisable = true
            click(seg.views[0])
            // A click on a disabled control leaves the selection at 2.
            assertEquals(2, seg.selectedItem?.value)
            assertEquals(listOf(seg.trackDisabledColor, seg.borderDisabledColor, seg.highlightDisabledColor),
                listOf(seg.track.fill, seg.track.stroke, seg.highlight.fill))
            // Adding an item rebuilds the views, and the selected view shows its selected layer at
            // once, without animating.
            seg.item(3, "3")
            assertEquals(listOf(0.0, 1.0), seg.views[1].labels().map { it.opacity })
            assertEquals(listOf(1.0, 0.0), seg.views[2].labels().map { it.opacity })
            // An item given only a node has a single layer, shown at full opacity.
            seg.item(4, node = Circle(5.0))
            seg.setSelectedItem(seg.items[3], animated = false)
            assertEquals(listOf(1.0), seg.views[3].labels().map { it.opacity })
        }
    }
}
