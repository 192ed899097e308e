/*
 * Tests SimpleBaseResource, which reads .properties files from the classpath under a
 * slash-separated path or from a folder on disk. It also tests the String extensions that
 * translate, format and apply text to properties. folder() writes a root file and a French file
 * into a fresh temporary directory and returns a resource over it, which several tests set as the
 * parent of a classpath resource. The tests cover lookup order, formatting per locale, typed
 * getters and bindings, locale listeners and country codes, the JVM default locale, and bad files
 * and names.
 */
package ch.dorlavo.library.desktop.core.res

import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import javafx.beans.property.SimpleStringProperty
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/**
 * A slash-separated classpath path, unlike the dotted bundle name BaseResource takes.
 */
private const val PATH = "ch/dorlavo/library/desktop/core/res/testres"

class SimpleBaseResourceTest {
    /**
     * JUnit supplies a new empty directory for each test, so files written by folder() never leak
     * between tests.
     */
    @TempDir
    lateinit var dir: Path

    private class Strings(countryCode: String? = null, setDefault: Boolean = false) :
        SimpleBaseResource(PATH, countryCode = countryCode, shouldSetDefaultLocale = setDefault)

    private class FolderStrings(dir: Path) : SimpleBaseResource(dir.toString(), useClasspath = false)

    private fun folder(): FolderStrings {
        /**
         * Files.writeString writes UTF-8, so the ü in Grüezi tests that the folder reader decodes
         * UTF-8.
         */
        Files.writeString(dir.resolve("strings.properties"),
            "greet=Grüezi\nboth=Parent both\nroot.only=Parent root\nparent.only=Parent\nparent.num=9\n")
        Files.writeString(dir.resolve("strings_fr.properties"), "greet=Bonjour\nbad=\\uZZZZ\n")
        return FolderStrings(dir)
    }

    @Test
    fun `a program binds its strings and follows a language change`() {
        val res = Strings()
        // text is filled by the binding on the next line; after applyTo it follows the later
        // language change with no further call.
        val text = SimpleStringProperty()
        "shared".translationBinding(res).applyTo(text)
        assertEquals("English", text.get())
        assertEquals("Hello Ann", "hello".translate(res, "Ann"))
        res.setLanguage("de")
        assertEquals("Deutsch", text.get())
        assertEquals("Hallo Ann", "hello".translate(res, "Ann"))
    }

    @Test
    fun `translate without parameters leaves placeholders, formatWith and applyTo set plain text`() {
        // Without arguments the placeholder stays in the result as written.
        assertEquals("Hello %s", "hello".translateWith(Strings()))
        // The next line fills the placeholders from the array and sets the result on text.
        val text = SimpleStringProperty()
        "%d of %d".formatWith(arrayOf(1, 2)).applyTo(text)
        assertEquals("1 of 2", text.get())
    }

    @Test
    fun `lookups fall back to the default locale, the root file, the parent, then the key marker`() {
        val res = Strings()
        res.setParentResource(folder())
        res.setLanguage("de")
        assertEquals("Deutsch", res.getSafeString("shared"))
        // "both" is missing in German and present in the parent, yet the resource's own English
        // file wins over the parent.
        assertEquals("English both", res.getSafeString("both"))
        assertEquals("Root only", res.getSafeString("root.only"))
        assertEquals("Parent", res.getSafeString("parent.only"))
        assertEquals("Parent", res.getString("parent.only"))
        assertEquals("!missing!", res.getSafeString("missing"))
        assertEquals("!missing!", res.getSafeString("missing", 1))
        assertNull(res.getString("missing"))
        assertNull(res.getString("missing", 1))
        res.setLanguage("it")
        assertEquals("English", res.getSafeString("shared"))
    }

    @Test
    fun `a value from the parent is formatted only once`() {
        val res = folder()
        res.setParentResource(Strings())
        assertEquals("50% done", res.getSafeString("pct", 50))
        assertEquals("50% done", res.getSafeString(Locale.ROOT, "pct", 50))
        assertEquals("50% done", res.getString("pct", 50))
    }

    @Test
    fun `formatting uses the current or the given locale and leaves the marker unformatted`() {
        val res = Strings()
        assertEquals("1.50 CHF", res.getSafeString("amount", 1.5))
        res.setLanguage("de")
        assertEquals("1,50 Fr.", res.getSafeString("amount", 1.5))
        assertEquals("2,00 Fr.", res.getString("amount", 2.0))
        assertEquals("1.50 CHF", res.getSafeString(Locale.ENGLISH, "amount", 1.5))
        assertEquals("English", res.getSafeString(Locale.ENGLISH, "shared"))
        // For Italian, which has no file, the value follows the current German locale, not
        // English.
        assertEquals("Deutsch", res.getSafeString(Locale.ITALIAN, "shared"))
        assertEquals("!marker!", res.getSafeString("marker", 1))
        assertNull(res.getString("marker", 1))
    }

    @Test
    fun `typed getters parse trimmed values, give null for bad or missing ones and use defaults`() {
        val res = Strings()
        res.setParentResource(folder())
        assertEquals(true, res.getBoolean("flag"))
        assertEquals(false, res.getBoolean("flag.other"))
        assertNull(res.getBoolean("missing"))
        assertEquals(true, res.getBoolean("missing", true))
        assertEquals(42, res.getInteger("count"))
        // parent.num exists only in the parent folder, so typed getters search the parent too.
        assertEquals(9, res.getInteger("parent.num"))
        assertNull(res.getInteger("bad.number"))
        assertEquals(5, res.getInteger("bad.number", 5))
        assertEquals(12345678901L, res.getLong("big"))
        assertEquals(9L, res.getLong("parent.num"))
        assertNull(res.getLong("bad.number"))
        assertEquals(3L, res.getLong("missing", 3L))
        assertEquals(2.5, res.getDouble("ratio"))
        assertEquals(9.0, res.getDouble("parent.num"))
        assertNull(res.getDouble("bad.number"))
        assertEquals(0.5, res.getDouble("missing", 0.5))
    }

    @Test
    fun `bindings of each type follow a locale change`() {
        val res = Strings()
        val count = res.getBinding<Int>("count", 0)
        // A null default with arguments; the found value is formatted with them.
        val greeting = res.getBinding<String>("hello", null, "Ann")
        // The default of a missing key is itself formatted with the arguments: n=%d with 5 gives
        // n=5.
        val fallback = res.getBinding<String>("missing", "n=%d", 5)
        assertEquals(42, count.value)
        assertEquals("Hello Ann", greeting.value)
        assertEquals("n=5", fallback.value)
        // A second request for the same key and type returns the same binding object; the other
        // default does not make a new one.
        assertSame(count, res.getBinding<Int>("count", 1))
        assertEquals(true, res.getBinding<Boolean>("flag", false).value)
        assertEquals(12345678901L, res.getBinding<Long>("big", 0L).value)
        assertEquals(2.5, res.getBinding<Double>("ratio", 0.0).value)
        assertEquals("dflt", res.getBinding<String>("missing", "dflt").value)
        assertEquals("!other!", res.getBinding("other").value)
        res.setLanguage("de")
        assertEquals(7, count.value)
        assertEquals("Hallo Ann", greeting.value)
        assertThrows<IllegalArgumentException> { res.getBinding<Any>("count", Any()) }
    }

    @Test
    fun `observed bindings show the parent's value and format in the new locale`() {
        // Written before folder(), which adds only the root and French files, so the parent gets a
        // German file too.
        Files.writeString(dir.resolve("strings_de.properties"), "greet=Hoi\nparent.num=8\n")
        val res = Strings()
        res.setParentResource(folder())
        val values = listOf(res.getBinding("greet"), res.getBinding("amount", 1.5), res.getBinding<Int>("parent.num", 0))
        values.forEach { it.addListener { _, _, _ -> } }
        res.setLanguage("de")
        // Hoi and 8 come from the parent's German file, so the parent switched along, and 1,50 Fr.
        // shows the amount reformatted in German.
        assertEquals(listOf("Hoi", "1,50 Fr.", 8), values.map { it.value })
    }

    @Test
    fun `a locale change notifies listeners once, moves the parent and applies the country code`() {
        val res = Strings(countryCode = "ch")
        val parent = folder()
        res.setParentResource(parent)
        // Setting the parent gives it the child's locale, country code included.
        assertEquals(Locale("en", "CH"), parent.getLocale())
        val seen = mutableListOf<Any?>()
        val first = object : LocaleChangeListener {
            override fun onLocaleChange(old: Locale?, locale: Locale?) { seen += old to locale }
        }
        res.addLocaleChangeListener(first)
        res.addLocaleChangeListener(object : SimpleLocaleChangeListener {
            override fun onLocaleChange() { seen += "simple" }
        })
        // The upper-case DE still gives language de, the country stays CH, and each listener is
        // called once in the order it was added.
        assertFalse(res.setLanguage("DE"))
        assertEquals(listOf(Locale("en", "CH") to Locale("de", "CH"), "simple"), seen)
        assertEquals("Deutsch", res.getSafeString("shared"))
        assertEquals(Locale("de", "CH"), parent.getLocale())
        // From de_CH this asks for de_CH again, so nothing is recorded; the count of 3 below comes
        // from the later French change reaching only the simple listener.
        res.setLocale(Locale.GERMANY)
        res.removeLocaleChangeListener(first)
        res.setLocale(Locale.FRANCE)
        assertEquals(Locale("fr", "CH"), res.getLocale())
        assertEquals(3, seen.size)
        res.dispose()
        res.setLanguage("it")
        assertEquals(3, seen.size)
    }

    @Test
    fun `only shouldSetDefaultLocale changes the JVM default locale`() {
        val before = Locale.getDefault()
        try {
            Strings().setLanguage("it")
            assertEquals(before, Locale.getDefault())
            Strings(setDefault = true).setLanguage("de")
            assertEquals(Locale("de"), Locale.getDefault())
        } finally {
            // Restores the JVM-wide default so other tests see the locale they started with.
            Locale.setDefault(before)
        }
    }

    @Test
    fun `a folder resource reads UTF-8, drops a malformed file and refuses empty names`() {
        val res = folder()
        assertEquals("Grüezi", res.getSafeString("greet"))
        res.setLanguage("fr")
        // The malformed French file is dropped, so the root value answers for French.
        assertEquals("Grüezi", res.getSafeString("greet"))
        assertThrows<IllegalArgumentException> { object : SimpleBaseResource("") {} }
        // An empty path or an empty second argument is refused.
        assertThrows<IllegalArgumentException> { object : SimpleBaseResource(PATH, "") {} }
    }
}
