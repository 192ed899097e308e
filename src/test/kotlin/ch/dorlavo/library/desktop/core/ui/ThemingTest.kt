/*
 * Covers the Theming object: the theme property and how dark mode is resolved, including a
 * pluggable system-theme decider. It also checks colour lookup by name, CSS colour strings, the
 * extended card style strings and the warnings for fonts missing from the classpath. The theme and
 * the decider are global, so each test is followed by a reset to LIGHT and to a decider that
 * returns false, done on the FX thread.
 */
package ch.dorlavo.library.desktop.core.ui

import ch.dorlavo.library.desktop.core.FxTestSupport.fx
import ch.dorlavo.library.desktop.core.ui.Theming.Theme
import ch.dorlavo.library.desktop.core.util.subscribeCompat
import javafx.scene.paint.Color
import org.apache.logging.log4j.Level
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.core.LogEvent
import org.apache.logging.log4j.core.appender.AbstractAppender
import org.apache.logging.log4j.core.config.Property
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class ThemingTest {

    @AfterEach
    fun reset() = fx {
        Theming.theme = Theme.LIGHT
        Theme.setIsSystemThemeDark { false }
    }

    @Test
    fun `theme switches follow the property and the SYSTEM decider`() = fx {
        val seen = mutableListOf<Theme>()
        // Only changes are recorded, not the starting LIGHT value.
        val sub = Theming.themeProperty.subscribeCompat { _, t -> seen += t }
        var systemDark = false
        // Under SYSTEM, isDarkTheme asks the decider on every read. Flipping systemDark changes
        // the answer without touching the property.
        Theme.setIsSystemThemeDark { systemDark }

        assertFalse(Theming.isDarkTheme)
        Theming.theme = Theme.DARK
        assertTrue(Theming.isDarkTheme)
        Theming.theme = Theme.SYSTEM
        assertFalse(Theming.isDarkTheme)
        systemDark = true
        assertTrue(Theming.isDarkTheme)
        // The decider flip emits nothing because the property stays SYSTEM.
        assertEquals(listOf(Theme.DARK, Theme.SYSTEM), seen)
        assertEquals(Theme.SYSTEM, Theming.themeProperty.get())
        sub.unsubscribe()
    }

    @Test
    fun `theme colours resolve by exact name only`() {
        // Lookup uses the exact colour name, and colorButtonOk yields the same value as
        // colorSpeed. The lowercase name finds nothing, so matching is case-sensitive.
        assertEquals(Color.web("#00a628"), Theming.getThemeColor("colorSpeed"))
        assertEquals(Theming.colorSpeed, Theming.getThemeColor("colorButtonOk"))
        assertNull(Theming.getThemeColor("colorspeed"))
    }

    @Test
    fun `colours convert to CSS hex and rgba`() {
        // Hex output always carries an alpha byte. The rgba form truncates rather than rounds: 0.5
        // × 255 = 127.5 becomes 127.
        assertEquals("#49bbd5aa", Theming.colorItrTransparent.toCSSColor())
        assertEquals("#ffffffff", Color.WHITE.toCSSColor())
        assertEquals("rgba(255, 127, 0, 0.25)", Color(1.0, 0.5, 0.0, 0.25).toCSSRGBAColor())
    }

    @Test
    fun `extended card style sets borders from its two flags`() {
        // By default both parts get a full border of width 1, and the header also gets a
        // transparent fill and a background in the border colour.
        val d = Theming.getExtendedCardCSSStyle()
        assertEquals("-fx-fill: #00000000; -fx-background-color: #151543ff; -fx-border-color: #151543ff; -fx-border-width: 1 1 1 1;", d.header)
        assertEquals("-fx-border-color: #151543ff; -fx-border-width: 1 1 1 1;", d.content)

        // The icon colours fill headerIcon. borderHeaderContent = false removes only the shared
        // edge, so the header's bottom and the content's top drop to 0.
        val s = Theming.getExtendedCardCSSStyle(headerIconBackground = Color.RED, headerIconTextFill = Color.BLUE, borderHeaderContent = false)
        assertEquals("-fx-background-color: #ff0000ff; -fx-text-fill: #0000ffff;", s.headerIcon)
        assertTrue(s.header.endsWith("-fx-border-width: 1 1 0 1;"))
        assertTrue(s.content.endsWith("-fx-border-width: 0 1 1 1;"))

        // headerBorder = false zeroes all four header widths, while the content keeps its full
        // border in the given colour.
        val n = Theming.getExtendedCardCSSStyle(borderColor = Color.RED, headerBorder = false)
        assertTrue(n.header.endsWith("-fx-border-color: #ff0000ff; -fx-border-width: 0 0 0 0;"))
        assertEquals("-fx-border-color: #ff0000ff; -fx-border-width: 1 1 1 1;", n.content)
    }

    @Test
    fun `font loading warns for each font the caller does not ship`() {
        val warnings = mutableListOf<String>()
        // Collects only WARN messages, already formatted.
        val appender = object : AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
            override fun append(event: LogEvent) {
                if (event.level == Level.WARN) warnings += event.message.formattedMessage
            }
        }.apply { start() }
        // The cast to the log4j core Logger allows attaching the appender and setting the level.
        // Both are undone in finally so that later tests log as before.
        val logger = LogManager.getLogger(Theming::class.qualifiedName) as org.apache.logging.log4j.core.Logger
        val oldLevel = logger.level
        logger.addAppender(appender)
        logger.level = Level.WARN
        try {
            Theming.loadAdditionalFonts()
            // None of the eight fonts is on the test classpath, and each one produces its own
            // warning. A font that failed to load is not registered, so the lookup by name returns
            // null.
            assertEquals(8, warnings.size)
            assertEquals("Couldn't load additional font resource from /res/Ubuntu-Bold.ttf!", warnings[0])
            assertNull(Theming.getAdditionalFont("Ubuntu Regular"))
        } finally {
            logger.removeAppender(appender)
            logger.level = oldLevel
        }
    }
}
