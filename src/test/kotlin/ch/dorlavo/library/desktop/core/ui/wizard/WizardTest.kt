/*
 * Drives a Wizard over three pages, FIRST, SECOND and DONE, on a real stage and checks navigation,
 * the hand-over of one page's output to the next page's input, button state and texts, override
 * hooks and language updates. Plain counts updateText calls and records dispose. Over adds the
 * WizardOverride hooks and button titles. show builds the wizard on the FX thread, with a close
 * callback that counts in closed. Page moves finish asynchronously, so tests fire buttons inside
 * fx and then wait with waitPage before they assert.
 */
package ch.dorlavo.library.desktop.core.ui.wizard

import ch.dorlavo.library.desktop.core.FxTestSupport.flush
import ch.dorlavo.library.desktop.core.FxTestSupport.fx
import ch.dorlavo.library.desktop.core.FxTestSupport.waitFor
import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.res.SimpleBaseResource
import ch.dorlavo.library.desktop.core.util.InjectionFacade
import java.nio.file.Files
import java.nio.file.Path
import javafx.beans.binding.BooleanExpression
import javafx.beans.property.BooleanProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleStringProperty
import javafx.beans.value.ObservableValue
import javafx.scene.Scene
import javafx.scene.control.Label
import javafx.stage.Stage
import kotlin.reflect.KClass
import kotlinx.coroutines.delay
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class WizardTest {
    /**
     * Page keys for this test; FIRST and SECOND point at each other, while DONE and NONE come from
     * DefaultWizardPages.
     */
    private enum class P : WizardPages { FIRST, SECOND }

    /**
     * previous and next name the neighbouring page keys; where previous is NONE, as on FIRST, the
     * tests expect the Back button hidden.
     */
    private open class Plain(override val previous: WizardPages, override val next: WizardPages) : WizardPage, WizardPageDI {
        override val root = Label()
        override var input: Any? = null
        override val output = Any()
        override val ready = SimpleBooleanProperty(true)
        override var allowToGoBack: BooleanExpression? = null
        override var triggerNext: BooleanProperty? = null
        override var di: InjectionFacade? = null
        /**
         * Counts updateText calls, so tests can check how often a language change or a page change
         * refreshes a page.
         */
        var texts = 0
        var disposed = false
        override fun updateText() { texts++ }
        override fun dispose() { disposed = true }
    }

    private class Over(previous: WizardPages, next: WizardPages) : Plain(previous, next), WizardOverride {
        override var onNext: (suspend () -> Boolean)? = null
        override var onPrevious: (suspend () -> Boolean)? = null
        override var onClose: (suspend () -> Boolean)? = null
        override var nextTitle: ObservableValue<String>? = null
        override var previousTitle: ObservableValue<String>? = null
    }

    /**
     * Runs FxTestSupport.flush before the fields below are set, since an init block and property
     * initialisers run in declaration order.
     */
    init { flush() }

    /**
     * Default resource built without arguments; the tests expect it to give the button texts "<
     * Back", "Next >" and "Close".
     */
    private val lib = object : SimpleBaseResource() {}
    private val first = Over(DefaultWizardPages.NONE, P.SECOND)
    private val second = Plain(P.FIRST, DefaultWizardPages.DONE)
    private val done = Plain(P.SECOND, DefaultWizardPages.NONE)
    private var stage: Stage? = null
    private var closed = 0

    /**
     * A different second page can be passed in; the map always holds FIRST, SECOND and DONE, with
     * done as the DONE page.
     */
    private fun show(resource: Resource = lib, di: InjectionFacade? = null, second: WizardPage = this.second) = fx {
        Wizard(resource, mapOf(P.FIRST to first, P.SECOND to second, DefaultWizardPages.DONE to done), di) { closed++ }
            .also { w -> stage = Stage().apply { scene = Scene(w.initAndBuild()); show() } }
    }

    /**
     * Page changes finish asynchronously, so the current page is polled rather than read right
     * after a button fires.
     */
    private fun Wizard.waitPage(page: WizardPages) = assertTrue(waitFor { currentPageProperty.value == page })

    @AfterEach
    fun closeStage() { fx { stage?.close() } }

    @Test
    fun `wizard shows its pages, hands output on, goes back and closes`() {
        val facade = object : InjectionFacade {
            override fun <T : Any> get(type: KClass<T>, namedQualifier: String?, vararg parameters: Any): T? = null
        }
        var pageClosed = false
        first.onClose = { pageClosed = true; true }
        val w = show(di = facade)
        fx {
            // The content pane holds only the root of the current page.
            assertSame(first.root, w.content.children.single())
            assertEquals(listOf("< Back", "Next >", "Close"), listOf(w.previous.text, w.next.text, w.close!!.text))
            assertFalse(w.previous.isVisible)
        }
        fx { w.next.fire() }
        w.waitPage(P.SECOND)
        fx {
            assertSame(second.root, w.content.children.single())
            // Moving on hands first.output to second.input as the same object and puts the same
            // facade into the page's di.
            assertSame(first.output, second.input)
            assertSame(facade, second.di)
            assertTrue(w.previous.isVisible)
            w.previous.fire()
        }
        w.waitPage(P.FIRST)
        // Close on FIRST runs first.onClose; it returns true, so the close callback runs once, and
        // the current page stays FIRST.
        fx { w.close!!.fire() }
        assertTrue(waitFor { closed == 1 })
        assertTrue(pageClosed)
        assertEquals(P.FIRST, w.currentPageProperty.value)
    }

    @Test
    fun `an override returning false cancels the move, a slow one shows the waiting overlay`() {
        var calls = 0
        first.onNext = { calls++; false }
        first.onClose = { calls++; false }
        val w = show()
        // Both hooks return false, so neither the move nor the close happens; calls reaching 2
        // shows that both hooks ran.
        fx { w.next.fire(); w.close!!.fire() }
        assertTrue(waitFor { calls == 2 })
        // Two flushes let any work queued after the hooks run before the checks that nothing
        // moved.
        flush(); flush()
        assertEquals(P.FIRST, w.currentPageProperty.value)
        assertEquals(0, closed)
        // A 400 ms hook is slow enough for the waiting overlay to show before the move completes;
        // it is hidden again once SECOND is shown.
        first.onNext = { delay(400); true }
        fx { w.next.fire() }
        assertTrue(waitFor { w.waitingOverlay.isVisible })
        w.waitPage(P.SECOND)
        assertFalse(fx { w.waitingOverlay.isVisible })
        fx { w.previous.fire() }
        w.waitPage(P.FIRST)
        // A hook that throws after the delay leaves the wizard on FIRST and hides the overlay
        // again, so a failing hook counts as no move.
        first.onNext = { delay(400); error("slow failure") }
        fx { w.next.fire() }
        assertTrue(waitFor { w.waitingOverlay.isVisible })
        assertTrue(waitFor { !w.waitingOverlay.isVisible })
        assertEquals(P.FIRST, w.currentPageProperty.value)
    }

    @Test
    fun `ready and allowToGoBack disable the buttons`() {
        // When a page is not ready, Next is disabled while Close stays enabled; on the DONE page,
        // not ready disables Close.
        first.ready.set(false)
        val back = SimpleBooleanProperty(false)
        // allowToGoBack false disables Back on SECOND; the binding is live, so setting it true
        // enables Back at once.
        second.allowToGoBack = back
        done.ready.set(false)
        val w = show()
        fx {
            assertTrue(w.next.isDisable)
            assertFalse(w.close!!.isDisable)
            first.ready.set(true)
            assertFalse(w.next.isDisable)
            w.next.fire()
        }
        w.waitPage(P.SECOND)
        fx {
            assertTrue(w.previous.isDisable)
            back.set(true)
            assertFalse(w.previous.isDisable)
            w.next.fire()
        }
        w.waitPage(DefaultWizardPages.DONE)
        fx {
            // DONE has no next page, and both Back and Next are hidden there.
            assertFalse(w.previous.isVisible || w.next.isVisible)
            assertTrue(w.close!!.isDisable)
            done.ready.set(true)
            assertFalse(w.close!!.isDisable)
        }
    }

    @Test
    fun `triggerNext moves on and is reset when the page is left`() {
        val trigger = SimpleBooleanProperty(false)
        // Setting trigger to true is enough to leave SECOND, and the test expects the wizard to
        // set it back to false once the page is left.
        second.triggerNext = trigger
        val w = show()
        fx { w.next.fire() }
        w.waitPage(P.SECOND)
        fx { trigger.set(true) }
        w.waitPage(DefaultWizardPages.DONE)
        assertFalse(trigger.value)
    }

    @Test
    fun `button titles of an override give way to the library texts on a plain page`() {
        first.nextTitle = SimpleStringProperty("Weiter")
        first.previousTitle = SimpleStringProperty("Zurück")
        val w = show()
        // Over's titles replace the library texts while FIRST is shown.
        assertEquals("Weiter" to "Zurück", fx { w.next.text to w.previous.text })
        fx { w.next.fire() }
        w.waitPage(P.SECOND)
        fx {
            assertSame(second.root, w.content.children.single())
            // SECOND is a Plain page, so the buttons fall back to the library texts.
            assertEquals("Next >" to "< Back", w.next.text to w.previous.text)
        }
    }

    @Test
    fun `an override page that names no title shows the library text`() {
        first.nextTitle = SimpleStringProperty("Choose plan >")
        // SECOND is an Over with null titles here, so the library text shows instead of keeping
        // FIRST's title.
        val w = show(second = Over(P.FIRST, DefaultWizardPages.DONE))
        fx { w.next.fire() }
        w.waitPage(P.SECOND)
        assertEquals("Next >", fx { w.next.text })
    }

    @Test
    fun `a language change and update keep a page's own title`() {
        first.nextTitle = SimpleStringProperty("Choose plan >")
        val w = show()
        fx {
            // A language change calls updateText on each page; the test expects two calls on
            // SECOND, one more than at build.
            lib.setLanguage("de")
            assertEquals(2, second.texts)
            // update must keep FIRST's own Next title instead of putting the library text back.
            w.update()
            assertEquals("Choose plan >", w.next.text)
        }
    }

    @Test
    fun `update handles a page change once`() {
        val w = show()
        fx { w.update(); w.next.fire() }
        w.waitPage(P.SECOND)
        // Three calls in all: one at build, one from update and one from the move, so the page
        // change refreshes SECOND only once.
        assertEquals(3, fx { second.texts })
    }

    @Test
    fun `a language change updates buttons and pages until dispose`(@TempDir dir: Path) {
        // Only the Next text is given; the default file gives the English text and the de file
        // gives the German one.
        Files.writeString(dir.resolve("strings.properties"), "dialog.button.next=Onward\n")
        Files.writeString(dir.resolve("strings_de.properties"), "dialog.button.next=Weiter\n")
        val res = object : SimpleBaseResource(dir.toString(), useClasspath = false) {}
        val w = show(res)
        fx {
            assertEquals("Onward", w.next.text)
            val texts = second.texts
            res.setLanguage("de")
            assertEquals("Weiter", w.next.text)
            assertEquals(texts + 1, second.texts)
            // After dispose the wizard no longer follows the resource, so switching back to en
            // leaves "Weiter" on the button, and every page has been disposed.
            w.dispose()
            res.setLanguage("en")
            assertEquals("Weiter", w.next.text)
            assertTrue(first.disposed && second.disposed && done.disposed)
        }
    }

    @Test
    fun `buildPageTitle gives a styled title block`() {
        val t = fx { buildPageTitle() }
        // The container holds exactly the title and then the description, in that order.
        assertEquals(listOf(t.title, t.description), t.container.children)
        assertTrue("pageTitle" in t.container.styleClass && "textHeader" in t.title.styleClass)
        assertTrue("textDescription" in t.description.styleClass && t.description.isWrapText)
    }
}
