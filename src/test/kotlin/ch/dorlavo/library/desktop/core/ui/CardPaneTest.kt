/*
 * Tests the card builders, their header and content layout, style variants and theme reactions,
 * and the ToggleCardHelper that opens and closes cards. Most tests build cards off-screen inside
 * fx. The toggle tests call showCards so the content gets a real laid-out height to animate from,
 * then poll with waitFor from the test thread and read state back through fx. The theme is shared
 * by every card, so reset hides the stage and puts the theme back to light after each test.
 */
package ch.dorlavo.library.desktop.core.ui

import ch.dorlavo.library.desktop.core.FxTestSupport.fx
import ch.dorlavo.library.desktop.core.FxTestSupport.waitFor
import javafx.beans.binding.Bindings
import javafx.beans.property.SimpleStringProperty
import javafx.css.PseudoClass
import javafx.scene.Scene
import javafx.scene.control.*
import javafx.scene.effect.DropShadow
import javafx.scene.layout.*
import javafx.scene.paint.Color
import javafx.stage.Stage
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class CardPaneTest {

    private var stage: Stage? = null

    @AfterEach
    fun reset() = fx {
        stage?.hide()
        Theming.theme = Theming.Theme.LIGHT
    }

    private fun showCards(n: Int): List<CardPane> = fx {
        // Each card holds an 80 pixel region, so its content has a non-zero height once laid out.
        val cards = List(n) { createCardPane("Card $it", icon = Label(">")) { _, _ -> children += Region().apply { prefHeight = 80.0 } } }
        // The stage is shown so that layout runs and the cards get real sizes.
        stage = Stage().apply { scene = Scene(VBox(*cards.map { it.card }.toTypedArray()), 300.0, 600.0); show() }
        cards
    }

    /**
     * The helper leaves true or false here once a hide or show has finished, so tests wait on it
     * instead of a fixed delay.
     */
    private fun hiddenFlag(c: CardPane) = c.content.properties["hidden"]

    @Test
    fun `cardPane puts a titled card with its content into the parent`() = fx {
        val parent = VBox()
        val icon = Label("i")
        val card = parent.cardPane(header = "Title", icon = icon) { _, _ ->
            children += cardContentSeparator
            cardContentGrid { _, _ -> add(Label("key"), 0, 0) }
        }
        assertEquals(listOf(card), parent.children)
        assertTrue("ux-card" in card.styleClass)
        val header = card.children[0] as HBox
        val content = card.children[1] as VBox
        assertEquals("Title", (header.children[0] as Label).text)
        assertTrue(header.children[1] !is Label && header.children[1] is Region)
        assertEquals(Priority.ALWAYS, HBox.getHgrow(header.children[1]))
        assertSame(icon, (header.children[2] as Label).graphic)
        assertTrue("content" in content.styleClass)
        assertEquals(Priority.ALWAYS, VBox.getVgrow(content))
        assertTrue("header-color" in (content.children[0] as Separator).styleClass)
        val grid = content.children[1] as GridPane
        assertEquals(1, grid.children.size)
        // With no sizes given, the grid's first column prefers 200 and the second grows to take
        // all spare width.
        assertEquals(200.0, grid.columnConstraints[0].prefWidth)
        assertEquals(Double.MAX_VALUE, grid.columnConstraints[1].maxWidth)
        assertEquals(Priority.ALWAYS, grid.columnConstraints[1].hgrow)
    }

    @Test
    fun `header labels show only while they have text or a graphic`() = fx {
        val empty = createCardPane()
        // Empty labels are neither visible nor managed, so they take no room in the header.
        assertFalse(empty.title.isVisible || empty.title.isManaged || empty.icon.isVisible || empty.icon.isManaged)
        empty.title.text = "now"
        empty.icon.graphic = Label("g")
        assertTrue(empty.title.isVisible && empty.title.isManaged && empty.icon.isVisible)

        val text = SimpleStringProperty("a")
        val bound = createCardPane(headerBinding = Bindings.createStringBinding({ text.get() }, text))
        text.set("b")
        assertEquals("b", bound.title.text)
    }

    @Test
    fun `grid sizes only the columns it is given`() = fx {
        // FXSize(10, 20, 30) fills min, pref and max; FXSize(pref = 40) sets only pref, leaving
        // max at USE_COMPUTED_SIZE.
        val grid = buildCardContentGrid(FXSize(10, 20, 30), FXSize(pref = 40))
        val (c0, c1) = grid.columnConstraints
        assertEquals(listOf(10.0, 20.0, 30.0), listOf(c0.minWidth, c0.prefWidth, c0.maxWidth))
        assertEquals(40.0, c1.prefWidth)
        assertEquals(Region.USE_COMPUTED_SIZE, c1.maxWidth)
    }

    @Test
    fun `header variants get their classes and inline styles`() = fx {
        val grey = createCardPane(greyHeader = true, cutoutHeader = true, border = false)
        // Grey is asked for together with cutout, and only header, no-border and grey end up on
        // the header.
        assertEquals(listOf("header", "no-border", "grey"), grey.header.styleClass)
        assertTrue("no-border" in grey.content.styleClass)
        // The expected inline style is built by the same Theming helper, so the test follows
        // changes to the theme colours.
        val greyStyle = Theming.getExtendedCardCSSStyle(headerBackground = Theming.colorBoxBackground.darker(),
            borderColor = Color.TRANSPARENT, headerBorder = false, borderHeaderContent = false)
        assertEquals(greyStyle.header, grey.header.style)
        assertEquals(greyStyle.content, grey.content.style)

        val cut = createCardPane(cutoutHeader = true, transparent = true, solid = true,
            backgroundColor = Color.RED, shapeIsRoundedRectangle = true)
        assertTrue("cutout" in cut.header.styleClass)
        assertTrue(cut.card.styleClass.containsAll(listOf("transparent", "solid")))
        assertEquals("-fx-background-color: #ff0000ff;", cut.card.style)
        assertTrue(PseudoClass.getPseudoClass("rounded") in cut.card.pseudoClassStates)
        assertEquals("-fx-background-color: #151543ff; -fx-text-fill: #ffffffff;", cut.title.style)
        assertTrue(cut.header.style.endsWith("-fx-border-width: 0 0 0 0;"))

        val plain = createCardPane(noHeader = true)
        // Without a header only a transparent background is set, after a leading space.
        assertEquals(" -fx-background-color: transparent;", plain.header.style)
    }

    @Test
    fun `theme change restyles cutout headers and drop shadows`() = fx {
        val cut = createCardPane(cutoutHeader = true)
        val shadow = createCardPane(solid = true, dropShadow = true)
        val fixed = createCardPane(solid = true, dropShadow = true, dropShadowIsThemeDependent = false)
        val override = DropShadow()
        val over = createCardPane(dropShadowOverride = override)
        assertEquals(0.25, (shadow.card.effect as DropShadow).spread)
        // Without solid, dropShadow alone leaves the card with no effect.
        assertNull(createCardPane(dropShadow = true).card.effect)

        // Switching the theme restyles existing cards: the cutout title changes, and the
        // theme-dependent shadow changes colour and goes from spread 0.25 to 0.5. The fixed shadow
        // and the override stay as they were.
        Theming.theme = Theming.Theme.DARK
        assertTrue(cut.title.style.startsWith("-fx-background-color: #403a6eff;"))
        val dark = shadow.card.effect as DropShadow
        assertEquals(Theming.colorTextLightTransparent, dark.color)
        assertEquals(0.5, dark.spread)
        assertEquals(0.25, (fixed.card.effect as DropShadow).spread)
        assertSame(override, over.card.effect)
    }

    @Test
    fun `card taken out of its parent stops following the theme`() = fx {
        val parent = VBox()
        val card = parent.cardPane(cutoutHeader = true)
        // Removing the card from its parent drops its theme subscription, so it keeps its light
        // colours when the theme turns dark.
        parent.children.clear()
        assertNull(card.properties[CardPane.PROPERTY_THEME_SUB])
        Theming.theme = Theming.Theme.DARK
        assertTrue((card.children[0] as HBox).children[0].style.startsWith("-fx-background-color: #151543ff;"))
    }

    @Test
    fun `hide collapses content and show grows it back with the animation`() {
        val (card) = showCards(1)
        val helper = ToggleCardHelper(cards = mutableListOf(card))
        // Measured before hiding, since show must grow the content back to exactly this height.
        val height = fx { card.content.height }
        assertTrue(height > 0.0)
        // Here and below the returned Boolean matches whether the content ends up open: false for
        // hide, true for show.
        assertEquals(false, fx { helper.hide(card.header, card.content) })
        assertTrue(waitFor { hiddenFlag(card) == true && card.icon.rotate == -90.0 })
        fx {
            assertFalse(card.content.isVisible || card.content.isManaged)
            // At the end of hiding the content is out of layout with zero height and full
            // transparency.
            assertEquals(0.0, card.content.prefHeight)
            assertEquals(0.0, card.content.opacity)
        }
        assertEquals(true, fx { helper.show(card.header, card.content) })
        assertTrue(waitFor { hiddenFlag(card) == false && card.icon.rotate == 0.0 })
        fx {
            assertTrue(card.content.isVisible && card.content.isManaged)
            assertEquals(height, card.content.prefHeight)
            assertEquals(1.0, card.content.opacity)
            assertTrue(card.header.style.startsWith("-fx-background-radius: 3 3 0 0;"))
        }
    }

    @Test
    fun `instant hide and show turn the icon as the animation does`() = fx {
        val c = createCardPane()
        // noAnimation applies the end state at once, icon rotation included, so no waiting is
        // needed.
        ToggleCardHelper().hide(c.header, c.content, noAnimation = true)
        assertEquals(-90.0, c.icon.rotate)
        ToggleCardHelper().show(c.header, c.content, noAnimation = true)
        assertEquals(0.0, c.icon.rotate)
    }

    @Test
    fun `toggle refuses while fading and closes other cards at once`() {
        val (a, b) = showCards(2)
        val helper = ToggleCardHelper(cards = mutableListOf(a, b))
        assertNull(fx { helper.toggleCard(null, a.header, null) })
        assertEquals(true, fx { helper.show(a.header, a.content) })
        fx { helper.toggleCardContent(null, a.header, a.content) }
        // Waits until the fade is under way, then a second toggle is refused with null.
        assertTrue(waitFor { a.content.opacity in 0.01..0.99 })
        assertNull(fx { helper.toggleCardContent(null, a.header, a.content) })
        assertTrue(waitFor { hiddenFlag(a) == true })

        fx {
            // An extra style stored under color is appended to the header's style when the card is
            // closed, as the last check shows.
            b.header.properties["color"] = "-fx-text-fill: red;"
            assertEquals(true, helper.toggleCard(null, a.header, a.content, noAnimation = true))
            assertEquals("-fx-background-radius: 3 3 0 0; ", a.header.style)
            // prefHeight is restored from the height stored in the content's properties.
            assertEquals(listOf(1.0, a.content.properties["height"]), listOf(a.content.opacity, a.content.prefHeight))
            // Opening a closes b in the same FX call, without waiting for an animation.
            assertFalse(b.content.isVisible || b.content.isManaged)
            assertEquals("-fx-background-radius: 3 3 3 3; -fx-text-fill: red;", b.header.style)
        }
    }

    @Test
    fun `card closed by another card opens on its next toggle`() {
        val (a, b) = showCards(2)
        val helper = ToggleCardHelper(cards = mutableListOf(a, b))
        fx { helper.hide(a.header, a.content, noAnimation = true) }
        // a was closed by the helper, so this toggle opens it.
        assertEquals(true, fx { helper.toggleCard(null, a.header, a.content) })
        assertTrue(waitFor { hiddenFlag(a) == false })
        assertEquals(true, fx { helper.toggleCard(null, b.header, b.content) })
        assertTrue(waitFor { hiddenFlag(b) == false })
        // Opening b closed a, and the helper still treats a's next toggle as an open.
        assertEquals(true, fx { helper.toggleCard(null, a.header, a.content) })
        assertTrue(waitFor { a.content.isVisible && hiddenFlag(a) == false })
    }
}
