/*
 * Drives CollapsiblePane inside a shown 300x300 stage. It covers toggling by button and by title,
 * preventCollapse, building a UIComponent lazily, the separator margin, and content set while the
 * pane is collapsed. The animation duration is cut to 60 ms, and waitFor polls until visibility
 * and managed state settle. `actions` records the expanded flag that each onCollapsibleAction call
 * reports.
 */
package ch.dorlavo.library.desktop.core.ui.collapsible

import ch.dorlavo.library.desktop.core.FxTestSupport.fx
import ch.dorlavo.library.desktop.core.FxTestSupport.waitFor
import ch.dorlavo.library.desktop.core.ui.UIComponent
import javafx.scene.Scene
import javafx.scene.control.Label
import javafx.scene.layout.Pane
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.stage.Stage
import javafx.util.Duration
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class CollapsiblePaneTest {

    /**
     * The stage and root are created on the FX thread for each test instance and closed after each
     * test.
     */
    private val root = fx { StackPane() }
    private val stage = fx { Stage().apply { scene = Scene(root, 300.0, 300.0); show() } }
    private val actions = mutableListOf<Boolean>()

    @AfterEach
    fun closeStage() = fx { stage.close() }

    private fun pane(preventCollapse: Boolean = false, contentOp: CollapsiblePane.() -> Pane) = fx {
        root.collapsiblePane("Title", preventCollapse = preventCollapse, contentOp = contentOp).apply {
            duration = Duration.millis(60.0)
            onCollapsibleAction = { _, expanded -> actions += expanded }
        }
    }

    /**
     * Counts a pane as shown only when it is both visible and managed, because collapsing clears
     * both.
     */
    private fun shown(p: Pane) = p.isVisible && p.isManaged

    @Test
    fun collapsesAndExpandsOnItsButtonAndTitle() {
        val body = fx { VBox(Label("body")) }
        val pane = pane { body }
        assertTrue(fx { pane.parent === root && pane.title.text == "Title" && pane.center === body && shown(body) })

        fx { pane.button.fire() }
        // After the collapse animation the body is hidden and unmanaged, and the callback has
        // reported false.
        assertTrue(waitFor { !body.isVisible && !body.isManaged })
        assertEquals(listOf(false), actions)

        fx { pane.title.fire() }
        // The title toggles too. Checking height > 0 waits until the expanded body has been laid
        // out.
        assertTrue(waitFor { shown(body) && body.height > 0 })
        assertEquals(listOf(false, true), actions)
    }

    @Test
    fun preventCollapseRefusesToCollapse() {
        val body = fx { VBox(Label("body")) }
        val pane = pane(preventCollapse = true) { body }
        // Neither control collapses the pane, and no callback fires.
        fx { pane.button.fire(); pane.title.fire() }
        assertTrue(fx { pane.collapsibleController.contentVisibleProperty().get() && shown(body) })
        assertTrue(actions.isEmpty())
    }

    @Test
    fun uiComponentIsBuiltOnceWhenThePaneNextExpands() {
        var builds = 0
        val built = fx { VBox(Label("built")) }
        val pane = pane { VBox() }
        fx {
            // The component is set while the pane is expanded, and this first press collapses it,
            // so nothing is built yet.
            pane.uiComponent = object : UIComponent<Any, Any> {
                override var isInitiated = false
                override fun init(param: Any?) { isInitiated = true }
                override fun getInitParam(): Any? = null
                override fun build(param: Any?): Pane = built.also { builds++ }
                override fun getBuildParam(): Any? = null
            }
            pane.button.fire()
        }
        assertEquals(0, builds)
        // The next expand builds the component exactly once and puts its node in the center.
        fx { pane.button.fire() }
        assertEquals(1, builds)
        assertSame(built, fx { pane.center })
        assertTrue(waitFor { shown(built) })

        fx {
            // More toggles and replacing the content cause no rebuild, and the center keeps the
            // built node.
            repeat(2) { pane.button.fire() }
            pane.content = VBox()
            repeat(2) { pane.button.fire() }
        }
        assertEquals(1, builds)
        assertSame(built, fx { pane.center })
    }

    @Test
    fun separatorMarginShowsFromTheStartAndFollowsChanges() {
        val pane = pane { VBox() }
        // Reads the bottom margin of the second child in the top VBox. It starts at 5 and follows
        // separatorMargin.
        val margin = { VBox.getMargin((pane.top as VBox).children[1])?.bottom }
        assertEquals(5.0, fx(margin))
        fx { pane.separatorMargin = 12.0 }
        assertEquals(12.0, fx(margin))
    }

    @Test
    fun contentSetWhileCollapsedStaysHidden() {
        val pane = pane { VBox() }
        // Content set after collapsing arrives hidden and unmanaged.
        val x = fx { VBox(Label("x")).also { pane.button.fire(); pane.content = it } }
        assertFalse(fx { x.isVisible || x.isManaged })
    }
}
