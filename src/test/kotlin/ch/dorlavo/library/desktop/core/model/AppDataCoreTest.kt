/*
 * Exercises AppDataCore's current-UI listeners, its overlay property and its key-binding gate, and
 * the observable delegates of ChangeProvider. Each test builds its own instance and records what
 * listeners receive, then compares the whole record at the end, so a duplicate or missing
 * notification changes the list.
 */
package ch.dorlavo.library.desktop.core.model

import ch.dorlavo.library.desktop.core.ui.OnCurrentUIChange
import ch.dorlavo.library.desktop.core.ui.UIComponentTest.Screens
import javafx.scene.layout.StackPane
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class AppDataCoreTest {
    @Test
    fun uiListenersRegisterOnceAndStopAfterUnregister() {
        val app = AppDataCore<Screens>()
        val seen = mutableListOf<Screens?>()
        val listener = object : OnCurrentUIChange<Screens> {
            override fun onChange(uiType: Screens?) { seen += uiType }
        }
        val id = app.registerUIListener(listener)
        // Registering the same listener again returns the first id, and the recorded list below
        // shows it is then called only once per change.
        assertEquals(id, app.registerUIListener(listener))
        app.currentUI = Screens.MAIN
        // A change to null is delivered like any other value.
        app.currentUI = null
        app.unregisterUIListener(id)
        app.currentUI = Screens.BROKEN
        assertEquals(listOf(Screens.MAIN, null), seen)
    }

    @Test
    fun overlayIsObservableThroughItsProperty() {
        val app = AppDataCore<Screens>()
        var seen: StackPane? = null
        app.getOverlayProperty().addListener { _, _, n -> seen = n }
        val pane = StackPane()
        app.overlay = pane
        assertSame(pane, seen)
    }

    @Test
    fun ifNotIgnoreKeyBindingsRunsOnlyWhileBindingsAreHonoured() {
        val app = AppDataCore<Screens>()
        var runs = 0
        assertEquals(true, app.ifNotIgnoreKeyBindings { runs++; true })
        app.ignoreKeyBindings = true
        // While bindings are ignored the block is skipped and false comes back, so runs stays at
        // 1.
        assertFalse(app.ifNotIgnoreKeyBindings { runs++; true })
        assertEquals(1, runs)
    }

    private class Model : ChangeProvider() {
        var name by observable("a")
        var always by observable(0, force = true)
    }

    @Test
    fun observableWritesNotifyUnlessSilencedOrForced() {
        val m = Model()
        val seen = mutableListOf<String>()
        val handler: (ChangeProvider) -> Unit = { seen += (it as Model).name }
        val id = m.register(handler)
        // A second register of the same handler gives back the same id instead of adding a second
        // entry.
        assertEquals(id, m.register(handler))
        m.name = "b"
        m.name = "b"
        m.notify = false
        m.name = "c"
        m.always = 1
        m.notifyListener()
        m.notifyListener(force = true)
        m.unregister(id)
        m.notifyListener(force = true)
        // The handler reads name when it is called, so both later entries show "c", the value set
        // while notify was false.
        assertEquals(listOf("b", "b", "c", "c"), seen)
    }
}
