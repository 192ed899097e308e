/*
 * Checks the fluid and card animated backgrounds by rendering them in a real 200x120 stage and
 * reading snapshot pixels. `show` mounts a node and waits for layout. `pixels` samples a coarse
 * grid, and `still`/`moves` compare two samples to tell a frozen picture from a running animation.
 * Every scene access goes through `fx`, and each test builds its own stage, which `close` shuts
 * after the test.
 */
package ch.dorlavo.library.desktop.core.ui.components

import ch.dorlavo.library.desktop.core.FxTestSupport.fx
import ch.dorlavo.library.desktop.core.FxTestSupport.waitFor
import ch.dorlavo.library.desktop.core.ui.components.CardAnimationBackground.AnimationMode
import ch.dorlavo.library.desktop.core.ui.components.FluidBackground.Mode
import ch.dorlavo.library.desktop.core.util.Disposable
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.control.Label
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.paint.Color
import javafx.scene.shape.ArcTo
import javafx.scene.shape.LineTo
import javafx.scene.shape.Path
import javafx.stage.Stage
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AnimatedBackgroundsTest {
    /**
     * JUnit makes a fresh test instance per test method by default, so each test gets its own
     * stage, closed again in `close`.
     */
    private val stage = fx { Stage() }

    @AfterEach
    fun close() = fx { stage.close() }

    /**
     * The node sits in a StackPane scene of 200x120; waiting for a positive width makes sure
     * layout has run before any snapshot is read.
     */
    private fun <T : Region> show(node: T): T = fx { stage.scene = Scene(StackPane(node), 200.0, 120.0); stage.show(); node }
        .also { assertTrue(waitFor { it.width > 0 }) }

    /**
     * Every 4th column and row is read, so a 200x120 node yields 50 * 30 = 1500 ARGB values,
     * ordered column by column.
     */
    private fun Node.pixels(): List<Int> = snapshot(null, null).let { img ->
        (0 until img.width.toInt() step 4).flatMap { x -> (0 until img.height.toInt() step 4).map { img.pixelReader.getArgb(x, it) } }
    }

    /**
     * Takes a fresh snapshot on each call, so two calls can see different animation frames.
     */
    private fun Node.color(x: Int, y: Int): Color = snapshot(null, null).pixelReader.getColor(x, y)

    /**
     * Two samples taken 120 ms apart must be identical; any running animation would change at
     * least one sampled pixel in that time.
     */
    private fun Node.still(): Boolean = fx { pixels() }.let { before -> Thread.sleep(120); fx { pixels() } == before }

    /**
     * Keeps resampling for up to 2000 ms and succeeds as soon as one sample differs from the
     * first.
     */
    private fun Node.moves(): Boolean = fx { pixels() }.let { before -> waitFor(2000) { pixels() != before } }

    @Test
    fun `wrapInFluidBackground runs the theme's background behind the content`() {
        val root = StackPane()
        val label = Label("content")
        // The builder returns the inner pane it inserted, and the trailing lambda fills that pane
        // with the label.
        val pane = fx { root.wrapInFluidBackground(FluidBackground.Themes.SUNSET) { children += label } }
        show(root)
        val bg = fx { pane.children[0] as FluidBackground }
        fx {
            assertEquals(listOf(pane), root.children)
            assertEquals(listOf(bg, label), pane.children)
            // The SUNSET theme is expected to come with a speed of 0.6 when none is passed.
            assertEquals(FluidBackground.Themes.SUNSET to 0.6, bg.theme to bg.speed)
            assertEquals(pane.width to pane.height, bg.width to bg.height)
        }
        // (100, 60) is the centre of the 200x120 scene; red exceeding blue by over 0.3 shows the
        // warm sunset palette is painted.
        assertTrue(waitFor { bg.color(100, 60).let { it.red > it.blue + 0.3 } })
        assertTrue(bg.moves())
    }

    @Test
    fun `fluid builders wire colours anchors bg and op`() {
        val root = StackPane()
        val pane = fx {
            // The `bg` lambda sets a left anchor of 10; the assertion below expects the other
            // three anchors still at 0, so the lambda must run after the default zero anchors are
            // applied.
            root.wrapInFluidBackground(listOf(Color.RED, Color.BLUE), speed = 2.0, targetFPS = 30.0,
                bg = { AnchorPane.setLeftAnchor(this, 10.0) }) { children += Label() }
        }
        val bg = fx { pane.children[0] as FluidBackground }
        fx {
            assertEquals(listOf(10.0, 0.0, 0.0, 0.0), listOf(AnchorPane.getLeftAnchor(bg), AnchorPane.getTopAnchor(bg),
                AnchorPane.getRightAnchor(bg), AnchorPane.getBottomAnchor(bg)))
            assertEquals(Triple(null, 2.0, 30.0), Triple(bg.theme, bg.speed, bg.targetFPS))
            assertTrue(pane.children[1] is Label)
        }
        // `fluidBackground` adds the background straight to `root`, after the earlier wrapper
        // pane, and its lambda overrides `targetFPS` to 10.
        val plain = fx { root.fluidBackground(listOf(Color.RED, Color.BLUE), speed = 3.0) { targetFPS = 10.0 } }
        val themed = fx { root.fluidBackground(FluidBackground.Themes.AURORA, targetFPS = 24.0) }
        fx {
            assertEquals(listOf(pane, plain, themed), root.children)
            // A themed background built without an explicit speed is expected at 1.0, while the
            // explicit 24 FPS is kept.
            assertEquals(listOf(3.0, 10.0, 1.0, 24.0), listOf(plain.speed, plain.targetFPS, themed.speed, themed.targetFPS))
            assertNull(plain.theme)
            assertSame(FluidBackground.Themes.AURORA, themed.theme)
        }
    }

    @Test
    fun `STATIC holds the picture, DYNAMIC moves it, start restarts only a DYNAMIC background`() {
        // Speed 5 with only 2 blobs gives large, fast changes, so `moves` sees a difference well
        // within its timeout.
        val bg = show(fx { FluidBackground(listOf(Color.BLACK, Color.WHITE), speed = 5.0, blobCount = 2) })
        assertTrue(bg.moves())
        // In STATIC mode `start` must not resume the animation.
        fx { bg.setMode(Mode.STATIC); bg.start() }
        assertTrue(bg.still())
        // Switching back to DYNAMIC does not restart motion on its own; after `stop` the picture
        // stays frozen until `start`.
        fx { bg.setMode(Mode.DYNAMIC); bg.stop() }
        assertTrue(bg.still())
        fx { bg.start() }
        assertTrue(bg.moves())
        // After dispose the background must stop animating.
        fx { bg.dispose() }
        assertTrue(bg.still())
    }

    @Test
    fun `a STATIC background repaints on layout, colours and blob count, ignoring counts below one`() {
        val bg = show(fx { FluidBackground(listOf(Color.RED, Color.BLUE), mode = Mode.STATIC) })
        // With red and blue colours, the corner pixel should carry little green.
        assertTrue(waitFor { bg.color(2, 2).green < 0.3 })
        fx { bg.setColors(listOf(Color.LIME, Color.BLUE)) }
        // Changing the colours repaints a STATIC background without any animation; lime replaces
        // red, so red drops.
        assertTrue(waitFor { bg.color(2, 2).red < 0.3 })
        val one = fx { bg.pixels() }
        // A blob count of 0 is ignored, so the picture must stay pixel-identical.
        fx { bg.setBlobCount(0) }
        assertTrue(one == fx { bg.pixels() })
        // A valid count of 4 forces a repaint with a different picture.
        fx { bg.setBlobCount(4) }
        assertTrue(fx { bg.pixels() != one })
    }

    @Test
    fun `rounded clip has arcs only on rounded corners and follows the size`() {
        // Both background types share the same clip contract, so one loop checks both.
        for (bg in fx { listOf(FluidBackground(), CardAnimationBackground()) }) fx {
            bg.resize(200.0, 100.0)
            (bg as? FluidBackground)?.applyRoundedClip(topLeft = 10.0, bottomRight = 20.0)
            (bg as? CardAnimationBackground)?.applyRoundedClip(topLeft = 10.0, bottomRight = 20.0)
            val clip = bg.clip as Path
            // A top-left radius of 10 ends its arc at (10, 0); a bottom-right radius of 20 on a
            // 200x100 node ends at (200 - 20, 100) = (180, 100). The unrounded top-right corner is
            // a plain LineTo to (200, 0).
            assertEquals(listOf(10.0 to 0.0, 180.0 to 100.0), clip.elements.filterIsInstance<ArcTo>().map { it.x to it.y })
            assertTrue(clip.elements.any { it is LineTo && it.x == 200.0 && it.y == 0.0 })
            // Resizing must rebuild the clip: at 300x150 the bottom-right arc ends at (280, 150).
            bg.resize(300.0, 150.0)
            val resized = bg.clip as Path
            assertEquals(listOf(10.0 to 0.0, 280.0 to 150.0), resized.elements.filterIsInstance<ArcTo>().map { it.x to it.y })
            assertTrue(resized.elements.any { it is LineTo && it.x == 300.0 && it.y == 0.0 })
            (bg as Disposable).dispose()
        }
    }

    @Test
    fun `wrapInCardAnimationBackground pulses evenly, waves across and stops on dispose`() {
        val root = StackPane()
        val label = Label()
        val pane = fx { root.wrapInCardAnimationBackground(listOf(Color.RED, Color.BLUE), bg = { speed = 4.0 }) { children += label } }
        show(root)
        val bg = fx { pane.children[0] as CardAnimationBackground }
        fx {
            assertEquals(listOf(bg, label), pane.children)
            assertEquals(listOf(0.0, 0.0, 0.0, 0.0, 4.0), listOf(AnchorPane.getLeftAnchor(bg), AnchorPane.getTopAnchor(bg),
                AnchorPane.getRightAnchor(bg), AnchorPane.getBottomAnchor(bg), bg.speed))
        }
        // In the initial pulse mode, points near the left and right edges at mid-height share one
        // non-white colour, because the whole surface pulses together.
        assertTrue(waitFor { bg.color(5, 60) != Color.WHITE && bg.color(5, 60) == bg.color(190, 60) })
        fx { bg.mode = AnimationMode.WAVE }
        // In WAVE mode the colour travels across the width, so the two edge points differ.
        assertTrue(waitFor { bg.color(5, 60) != bg.color(190, 60) })
        assertTrue(bg.moves())
        fx { bg.dispose() }
        assertTrue(bg.still())
    }
}
