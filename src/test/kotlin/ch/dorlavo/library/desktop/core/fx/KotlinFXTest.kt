/*
 * Checks the Styleable extension helpers that add, remove and toggle style classes and pseudo
 * classes. It also checks the helper that binds a string property to an observable value. The CSS
 * test runs inside fx, while the binding test uses plain properties only and runs on the test
 * thread.
 */
package ch.dorlavo.library.desktop.core.fx

import ch.dorlavo.library.desktop.core.FxTestSupport.fx
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.property.SimpleStringProperty
import javafx.css.Styleable
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.util.StringConverter
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.text.DecimalFormat

class KotlinFXTest {

    @Test
    fun `css helpers add, remove and toggle classes and pseudo classes`() = fx {
        // addClass does not skip duplicates: the list becomes label, a, b, a, which is why
        // removing one "a" below leaves the later one.
        val node = Label().addClass("a", "b").addClass("a")
        assertTrue(node.hasClass("b"))
        node.removeClass("a", removeAll = false)
        assertEquals(listOf("label", "b", "a"), node.styleClass)
        node.removeClass("a")
        // Turning "c" on twice adds it once; the result label, c also shows that the default
        // removeClass above dropped every remaining "a".
        node.toggleClass("c", true).toggleClass("c", true).toggleClass("b", false)
        assertEquals(listOf("label", "c"), node.styleClass)
        val nodes = listOf<Styleable>(Label(), Button())
        nodes.addClass("x", "y")
        assertTrue(nodes.all { it.hasClass("x") && it.hasClass("y") })
        node.addPseudoClass("on").togglePseudoClass("on", false)
        assertFalse(node.hasPseudoClass("on"))
        // Turning off "off", which was never set, leaves "on" alone.
        node.togglePseudoClass("on", true).togglePseudoClass("off", false)
        assertTrue(node.hasPseudoClass("on"))
        node.removePseudoClass("on")
        assertFalse(node.hasPseudoClass("on"))
    }

    @Test
    fun `bound string prefers converter, then format, then toString`() {
        val value = SimpleObjectProperty<Int?>(7)
        val converter = object : StringConverter<Int?>() { override fun toString(v: Int?) = "#$v"; override fun fromString(s: String?) = null }
        // The converter wins even though a format is also given.
        val viaConverter = SimpleStringProperty().apply { bindStringProperty(converter, value, DecimalFormat("000")) }
        val viaFormat = SimpleStringProperty().apply { bindStringProperty(null, value, DecimalFormat("000")) }
        val plain = SimpleStringProperty().apply { bindStringProperty(null, value, null) }
        assertEquals(listOf("#7", "007", "7"), listOf(viaConverter.get(), viaFormat.get(), plain.get()))
        value.set(42)
        assertEquals(listOf("#42", "042", "42"), listOf(viaConverter.get(), viaFormat.get(), plain.get()))
        // With neither converter nor format, a null value gives a null string, not the text
        // "null".
        value.set(null)
        assertNull(plain.get())
    }
}
