/*
 * Verifies the UIComponent lifecycle: the order and error handling of initAndBuild, wiring a
 * controller through UIController, and creating components from a UIType class with buildUI. That
 * last path is triggered by AppDataCore's current-UI listener. ProbeUI records each lifecycle call
 * in `calls` and can be told to throw from init or from build. Its built Pane carries the
 * component as userData, so a test can get from the node back to the component.
 */
package ch.dorlavo.library.desktop.core.ui

import ch.dorlavo.library.desktop.core.model.AppDataCore
import javafx.scene.layout.Pane
import javafx.scene.layout.StackPane
import kotlin.reflect.KClass
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class UIComponentTest {
    /**
     * init creates and initialises the controller before it sets isInitiated, so a failing init
     * leaves the flag false.
     */
    open class ProbeUI(private val failInit: Boolean = false, private val failBuild: Boolean = false) :
        UIComponent<String, String> {
        val calls = mutableListOf<String>()
        var controller: ProbeController? = null
        override var isInitiated = false
        override fun init(param: String?) {
            calls += "init:$param"
            if (failInit) throw IllegalStateException("init")
            controller = ProbeController(this).also { it.init() }
            isInitiated = true
        }
        override fun getInitParam(): String? = null
        override fun build(param: String?): Pane {
            calls += "build:$param"
            if (failBuild) throw IllegalStateException("build")
            return Pane().also { it.userData = this }
        }
        override fun getBuildParam(): String? = null
    }

    /**
     * Has no no-argument constructor, which makes buildUI reject it.
     */
    class NeedsArgUI(@Suppress("UNUSED_PARAMETER") x: Int) : ProbeUI()

    class ProbeController(ui: ProbeUI) : UIController<ProbeUI>(ui) {
        override fun init() {
            ui.calls += "controller"
        }
    }

    enum class Screens(override val kClass: KClass<out UIComponent<*, *>>) : UIType { MAIN(ProbeUI::class), BROKEN(NeedsArgUI::class) }

    @Test
    fun switchingTheCurrentUiBuildsItsComponentIntoTheOverlay() {
        val app = AppDataCore<Screens>()
        app.overlay = StackPane()
        // The listener rebuilds the overlay on every change. Setting currentUI runs it
        // synchronously, as the assertions right after show.
        app.registerUIListener(object : OnCurrentUIChange<Screens> {
            override fun onChange(uiType: Screens?) {
                app.overlay!!.children.setAll(uiType!!.buildUI().initAndBuild())
            }
        })
        app.currentUI = Screens.MAIN
        val ui = app.overlay!!.children.single().userData as ProbeUI
        // build runs before init, and the controller's init runs inside the component's init.
        assertEquals(listOf("build:null", "init:null", "controller"), ui.calls)
        assertSame(ui, ui.controller!!.ui)
        assertEquals(true, ui.isInitiated)
    }

    @Test
    fun initAndBuildBuildsFirstAndOnlyBuildFailuresPropagate() {
        val ok = ProbeUI()
        // The two parameters reach init and build as given.
        assertSame(ok, ok.initAndBuild("i", "b").userData)
        assertEquals(listOf("build:b", "init:i", "controller"), ok.calls)

        val badInit = ProbeUI(failInit = true)
        // An exception from init does not escape. The built pane still comes back, and isInitiated
        // stays false.
        assertSame(badInit, badInit.initAndBuild().userData)
        assertEquals(false, badInit.isInitiated)

        val badBuild = ProbeUI(failBuild = true)
        // An exception from build propagates, and init never runs afterwards.
        assertThrows(IllegalStateException::class.java) { badBuild.initAndBuild() }
        assertEquals(listOf("build:null"), badBuild.calls)
    }

    @Test
    fun buildUiNeedsAConstructorWithoutArguments() {
        assertThrows(IllegalArgumentException::class.java) { Screens.BROKEN.buildUI() }
    }
}
