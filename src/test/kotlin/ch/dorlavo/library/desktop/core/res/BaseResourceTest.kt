/*
 * Tests BaseResource, which looks up texts in resource bundles named by a dotted prefix and
 * answers in a current locale. LibraryStrings uses the defaults and reads the library's own dialog
 * texts; Strings reads the test bundle and can pin a country code. The tests cover the order in
 * which a key is searched, formatting with arguments, typed getters, bindings that re-read on a
 * locale change, locale listeners and the names the constructor rejects.
 */
package ch.dorlavo.library.desktop.core.res

import java.util.Locale
import java.util.MissingResourceException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class BaseResourceTest {
    private class LibraryStrings : BaseResource()

    private class Strings(countryCode: String? = null) :
        BaseResource("ch.dorlavo.library.desktop.core.res.testres", countryCode = countryCode)

    @Test
    fun `with the defaults a resource reads the library's button texts`() {
        val res = LibraryStrings()
        /**
         * The same text is reached through getSafeString, through a binding's value and through
         * the String.translate extension.
         */
        assertEquals("< Back", res.getSafeString("dialog.button.back"))
        assertEquals("Next >", res.getBinding("dialog.button.next").value)
        assertEquals("Close", "dialog.button.close".translate(res))
    }

    @Test
    fun `lookups go through the locale's bundle, the root bundle, the parent, then the key marker`() {
        val res = Strings()
        res.setParentResource(LibraryStrings())
        res.setLanguage("de")
        assertEquals("Deutsch", res.getSafeString("shared"))
        assertEquals("Root only", res.getSafeString("root.only"))
        // The German and root bundles lack this key, so it comes from the parent set above.
        assertEquals("Next >", res.getSafeString("dialog.button.next"))
        assertEquals("Next >", res.getString("dialog.button.next"))
        // A key found nowhere comes back from getSafeString as the key between exclamation marks,
        // even with arguments, while getString gives null.
        assertEquals("!missing!", res.getSafeString("missing"))
        assertEquals("!missing!", res.getSafeString("missing", 1))
        assertNull(res.getString("missing"))
        assertNull(res.getString("missing", 1))
    }

    @Test
    fun `a value from the parent is formatted only once`() {
        val res = LibraryStrings()
        res.setParentResource(Strings())
        // The key lives only in the parent, and the expected text shows the argument applied once
        // even though the value passes through two resources.
        assertEquals("50% done", res.getSafeString("pct", 50))
        assertEquals("50% done", res.getSafeString(Locale.GERMAN, "pct", 50))
        assertEquals("50% done", res.getString("pct", 50))
    }

    @Test
    fun `formatting uses the current or the given locale and leaves the marker unformatted`() {
        val res = Strings()
        assertEquals("1.50 CHF", res.getSafeString("amount", 1.5))
        assertEquals("!marker!", res.getSafeString("marker", 1))
        assertNull(res.getString("marker", 1))
        res.setLanguage("de")
        // After the switch the German entry gives a decimal comma; an explicit Locale.ENGLISH
        // below formats in English for that call only, and getLocale still reports de.
        assertEquals("1,50 Fr.", res.getSafeString("amount", 1.5))
        assertEquals("2,00 Fr.", res.getString("amount", 2.0))
        assertEquals("1.50 CHF", res.getSafeString(Locale.ENGLISH, "amount", 1.5))
        assertEquals("English", res.getSafeString(Locale.ENGLISH, "shared"))
        assertEquals(Locale("de"), res.getLocale())
    }

    @Test
    fun `typed getters parse trimmed values, give null for bad or missing ones and use defaults`() {
        val res = Strings()
        assertEquals(true, res.getBoolean("flag"))
        assertEquals(false, res.getBoolean("flag.other"))
        assertEquals(true, res.getBoolean("missing", true))
        assertEquals(42, res.getInteger("count"))
        assertEquals(5, res.getInteger("bad.number", 5))
        // 12345678901 is above Int.MAX_VALUE (2147483647), so this value is only readable as a
        // Long.
        assertEquals(12345678901L, res.getLong("big"))
        assertNull(res.getLong("bad.number"))
        assertEquals(2.5, res.getDouble("ratio"))
        assertNull(res.getDouble("missing"))
    }

    @Test
    fun `bindings and listeners follow a locale change that keeps the country code`() {
        val res = Strings(countryCode = "ch")
        val shared = res.getBinding("shared")
        val count = res.getBinding<Int>("count", 0)
        val hello = res.getBinding<String>("hello", "x %s", "Ann")
        val seen = mutableListOf<Pair<Locale?, Locale?>>()
        val listener = object : LocaleChangeListener {
            override fun onLocaleChange(old: Locale?, locale: Locale?) { seen += old to locale }
        }
        res.addLocaleChangeListener(listener)
        assertEquals(listOf("English", 42, "Hello Ann"), listOf(shared.value, count.value, hello.value))
        assertEquals(true, res.getBinding<Boolean>("flag", false).value)
        assertEquals(2.5, res.getBinding<Double>("ratio", 0.0).value)
        assertEquals("dflt", res.getBinding<String>("missing", "dflt").value)
        assertEquals("!other!", res.getBinding("other").value)
        // Germany is asked for, but the pinned country ch replaces DE, so the locale becomes
        // de_CH; the call is expected to return false.
        assertFalse(res.setLocale(Locale.GERMANY))
        assertEquals(listOf("Deutsch", 7, "Hallo Ann"), listOf(shared.value, count.value, hello.value))
        assertEquals(listOf(Locale("en", "CH") to Locale("de", "CH")), seen)
        // The locale is already de_CH, so this call adds nothing to seen; the final size of 1 also
        // shows that neither a removed listener nor dispose lets later changes through.
        res.setLanguage("de")
        res.removeLocaleChangeListener(listener)
        res.setLanguage("en")
        res.addLocaleChangeListener(listener)
        res.dispose()
        res.setLanguage("de")
        assertEquals(1, seen.size)
        // A default of a type the typed bindings do not handle is refused with
        // IllegalArgumentException.
        assertThrows<IllegalArgumentException> { res.getBinding<Any>("count", Any()) }
    }

    @Test
    fun `observed bindings show the parent's value and format in the new locale`() {
        val res = LibraryStrings()
        res.setParentResource(Strings())
        val own = Strings()
        val values = listOf(res.getBinding("shared"), res.getBinding<Int>("count", 0), own.getBinding("amount", 1.5))
        values.forEach { it.addListener { _, _, _ -> } }
        // Only res changes language, yet shared and count show the parent's German values, so the
        // change reaches the parent; the no-op listeners above keep the bindings observed while it
        // happens.
        res.setLanguage("de")
        own.setLanguage("de")
        assertEquals(listOf("Deutsch", 7, "1,50 Fr."), values.map { it.value })
    }

    @Test
    fun `a missing bundle or empty names are refused`() {
        // A base name with no bundle fails with MissingResourceException, while an empty or null
        // prefix gives IllegalArgumentException.
        assertThrows<MissingResourceException> { object : BaseResource("no.such.pkg") {} }
        assertThrows<IllegalArgumentException> { object : BaseResource("") {} }
        assertThrows<IllegalArgumentException> { object : BaseResource(resourceFilePrefix = null) {} }
    }
}
