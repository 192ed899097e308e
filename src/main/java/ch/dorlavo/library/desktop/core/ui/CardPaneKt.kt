/*
 * Builds themed card panes in JavaFX. Each card is an outer VBox that holds a header HBox (title
 * label, growing spacer, icon label) and a content VBox, and createCardPane returns it as a
 * CardPane together with those parts. Inline styles come from buildExtStyle, once at build time
 * and again inside a theme subscription kept in the card's properties map. A second subscription
 * on the parent property cancels both once the theme callback has finished at least once and the
 * parent becomes null. The grid helpers build a two-column GridPane for card content, and
 * cardContentSeparator returns a new separator on every read.
 */
@file:JvmName("CardPaneKt")

package ch.dorlavo.library.desktop.core.ui

import ch.dorlavo.library.desktop.core.fx.addChildIfPossible
import ch.dorlavo.library.desktop.core.fx.constraintsForColumn
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.region
import ch.dorlavo.library.desktop.core.fx.setHgrow
import ch.dorlavo.library.desktop.core.fx.setVgrow
import ch.dorlavo.library.desktop.core.util.Subscription
import ch.dorlavo.library.desktop.core.util.subscribeCompat
import ch.dorlavo.library.desktop.core.util.traceLog

import java.util.concurrent.Callable

import javafx.beans.binding.Bindings
import javafx.beans.binding.ObjectBinding
import javafx.beans.binding.StringBinding
import javafx.css.PseudoClass
import javafx.event.EventHandler
import javafx.event.EventTarget
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Label
import javafx.scene.control.Separator
import javafx.scene.effect.DropShadow
import javafx.scene.input.MouseEvent
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.scene.paint.Color

/**
 * Builds the whole card in order: outer box, header, content, theme hooks, and finally attaches
 * the content and runs op on it. If both header and headerBinding are given, the binding wins
 * because it is bound after the text is set; icon and iconBinding behave the same way.
 */
fun createCardPane(header: String? = null,
                   headerBinding: StringBinding? = null,
                   icon: Node? = null,
                   iconBinding: ObjectBinding<Node>? = null,
                   transparent: Boolean = false,
                   solid : Boolean = false,
                   border: Boolean = true,
                   cutoutHeader: Boolean = false,
                   greyHeader: Boolean = false,
                   noHeader: Boolean = false,
                   spacing: Number? = null,
                   dropShadow: Boolean = false,
                   dropShadowIsThemeDependent: Boolean = true, // only valid if dropShadow = true
                   dropShadowOverride: DropShadow? = null,
                   greyHeaderColorOverride: Color? = null,
                   backgroundColor: Color? = null,
                   shapeIsRoundedRectangle: Boolean = defaultShapeIsRoundedRectangle,
                   onHeaderClick: ((MouseEvent, HBox, VBox) -> Unit)? = null,
                   op: VBox.(Label, Label) -> Unit = { _, _ -> }): CardPane{

    // These are nullable vars because they are assigned inside apply blocks but read later by the
    // header click handler and the theme callback; the `!!` uses rely on them having been assigned
    // before either one fires.
    var titleLabel : Label? = null
    var iconLabel : Label? = null
    var headerBox : HBox? = null
    var content : VBox? = null

	// This is null unless greyHeader or cutoutHeader is set, and in that case no inline header,
	// title, icon or content style is applied at build time.
	var extStyle = buildExtStyle(
		greyHeaderColorOverride,
		greyHeader,
		border,
		cutoutHeader,
		transparent,
		Theming.theme
	)

    val box = VBox().apply {
        alignment = Pos.TOP_CENTER

        styleClass += CardPane.CSS_CLASS

        if(transparent)
            styleClass += CardPane.CSS_CLASS_TRANSPARENT

        if(solid)
            styleClass += CardPane.CSS_CLASS_SOLID

        // An explicit override always wins over the dropShadow flag. A flag-driven shadow is only
        // applied to solid cards: a light theme gets widgetDropShadow, a dark theme gets
        // lightDropShadow, and a theme-independent shadow is always widgetDropShadow.
        if(dropShadowOverride != null)
        {
            effect = dropShadowOverride
        }
        else if(dropShadow)
        {
            if(solid)
            {
                if(dropShadowIsThemeDependent)
                {
                    if(!Theming.isDarkTheme)
                        widgetDropShadow()
                    else
                        lightDropShadow()
                }
                else
                    widgetDropShadow()
            }

            removeDropShadowThemeSub()
        }

        if(backgroundColor != null)
        {
            // This inline style sits on the outer box only; the header and content keep their own
            // class-based or extStyle backgrounds.
            style = "-fx-background-color: ${backgroundColor.toCSSColor()};"
        }

        if(shapeIsRoundedRectangle)
        {
            // Mark the card with the CSS pseudo class :rounded
            pseudoClassStateChanged(PseudoClass.getPseudoClass(CardPane.CSS_PSEUDO_CLASS_ROUNDED), true)
        }

        headerBox = HBox().apply {
            id = "header-box"

            styleClass += CardPane.CSS_HEADER

            alignment = Pos.TOP_LEFT

            if (!border)
                styleClass += CardPane.CSS_CLASS_NO_BORDER

            if(greyHeader)
                styleClass += CardPane.CSS_HEADER_GREY
            else if(cutoutHeader)
                styleClass += CardPane.CSS_HEADER_CUTOUT

            if(extStyle != null)
            {
                style = extStyle.header
            }

            titleLabel = label {
                id = "header-label"

                styleClass += CardPane.CSS_TITLE

                if(extStyle != null)
                {
                    style = extStyle.headerTitle
                }

                if (header != null) {
                    text = header
                }

                // Binding the text makes it read-only from here on, so later direct text
                // assignments on this label would throw.
                if (headerBinding != null)
                    textProperty().bind(headerBinding)

                // Binding managed to visible makes a hidden title take no layout space; the label
                // is visible only while it has non-empty text or a graphic.
                managedProperty().bind(this.visibleProperty())
                val binding = Bindings.createBooleanBinding(Callable { !text.isNullOrEmpty() || graphic != null }, textProperty(), graphicProperty())
                visibleWhen(binding)
            }
            // This growing spacer takes the free width, which pushes the icon label to the right
            // edge of the header.
            region() {
                maxWidth = Double.MAX_VALUE
                setHgrow(Priority.ALWAYS)
            }
            iconLabel = label {
                id = "icon-label"

                styleClass += CardPane.CSS_ICON

                if(extStyle != null){
                    style = extStyle.headerIcon
                }

                contentDisplay = ContentDisplay.GRAPHIC_ONLY

                if (icon != null) {
                    graphic = icon
                }

                if (iconBinding != null) {
                    graphicProperty().bind(iconBinding)
                }

                managedProperty().bind(this.visibleProperty())
                // The icon label is shown, and takes space, only while it has a graphic.
                val binding = Bindings.createObjectBinding(Callable { graphic != null }, graphicProperty())
                visibleWhen(binding)
            }

            if (onHeaderClick != null) {
                // The handler reacts to a mouse release anywhere in the header; by that time both
                // headerBox and content have been assigned, so the `!!` holds.
                onMouseReleased = EventHandler { mouse ->
                    onHeaderClick(mouse, headerBox!!, content!!)
                }
            }

            if (noHeader) {
                // Normally, the header is a box within the outer box
                // In case of noHeader this shall be merged together
                // => Just hide the header, but keep the function such that the layout is kept
                //    But we need to make sure that the header background is fully transparent
                style += " -fx-background-color: transparent;"
            }
        }
        children += headerBox!!

        // Spacing defaults to 5.0 when none is given. The content box is only created here; it is
        // added to the card further down, after the theme hooks are set up.
        content = VBox(spacing?.toDouble() ?: 5.0).apply {
            styleClass += CardPane.CSS_CONTENT

            if (!border)
                styleClass += CardPane.CSS_CLASS_NO_BORDER

            if (extStyle != null) {
                style = extStyle.content
            }

            setVgrow(Priority.ALWAYS)
        }
    }

    box.apply {
        // The true value means the theme callback has not finished yet; the parent listener
        // ignores a null parent until it becomes false.
        properties.put(CardPane.PROPERTY_THEME_FIRST_RUN, true)

        // Need one subscription to unsubscribe from the global theme change subscription
        if(properties[CardPane.PROPERTY_PARENT_SUB] == null)
        {
            // The stored Subscription lets the listener cancel itself; it is kept under its own
            // key beside the theme subscription.
            box.properties[CardPane.PROPERTY_PARENT_SUB] = box.parentProperty()?.subscribeCompat { v ->
                CardPane.logger.traceLog("Check CardPane subscription. Parent: " + v + "; FirstRun: " + box.properties[CardPane.PROPERTY_THEME_FIRST_RUN])

                // Example: the card is shown, the theme callback has run once (the flag is false),
                // and then it is removed from its parent, so all hooks and keys are cleared. If
                // the card is detached before the callback ever finished, nothing is cancelled.
                if (box.properties[CardPane.PROPERTY_THEME_FIRST_RUN] == false && v == null) {
                    // There might be other roots which don't care about theme changes
                    // So we shouldn't unsubscribe there, when the parent has been set to null
                    // Therefore, the user must explicitely set the parent to null !!

                    (box.properties[CardPane.PROPERTY_THEME_SUB] as? Subscription)?.let {
                        it.unsubscribe()
                    }
                    box.properties.remove(CardPane.PROPERTY_THEME_SUB)

                    (box.properties[CardPane.PROPERTY_PARENT_SUB] as? Subscription)?.let {
                        it.unsubscribe()
                    }
                    box.properties.remove(CardPane.PROPERTY_PARENT_SUB)

                    box.properties.remove(CardPane.PROPERTY_THEME_FIRST_RUN)

                    CardPane.logger.traceLog("Unsubscribe CardPane subscription, since the parent is null.")
                }
            }
        }

        // Global theme update subscription
        if(properties[CardPane.PROPERTY_THEME_SUB] == null)
        {
            // The styles are rebuilt from the new theme t rather than from Theming.theme, so the
            // cutout colours follow the value being switched to; t is assumed to be non-null.
            box.properties[CardPane.PROPERTY_THEME_SUB] = Theming.themeProperty.subscribeCompat { t ->

                var themeExtStyle = buildExtStyle(
                    greyHeaderColorOverride,
                    greyHeader,
                    border,
                    cutoutHeader,
                    transparent,
                    t!!
                )

                // When no extended style applies, the existing inline styles are left as they are,
                // including the transparency that noHeader set at build time.
                if (themeExtStyle != null) {
                    // Assigning the header style replaces the whole string, so the noHeader
                    // transparency has to be appended again here.
                    headerBox?.style = themeExtStyle.header + if (noHeader) " -fx-background-color: transparent;" else ""
                    titleLabel?.style = themeExtStyle.headerTitle
                    iconLabel?.style = themeExtStyle.headerIcon
                    content!!.style = themeExtStyle.content
                }

                // The override is applied again, and the first-run flag is cleared before the
                // early return, so parent-based cleanup still becomes possible.
                if (dropShadowOverride != null) {
                    effect = dropShadowOverride

                    properties[CardPane.PROPERTY_THEME_FIRST_RUN] = false

                    return@subscribeCompat
                }


                // This repeats the build-time shadow choice so that theme-dependent shadows switch
                // between the widget and light variants with the theme.
                if (dropShadow) {
                    if (solid) {

                        if (dropShadowIsThemeDependent) {
                            if (!Theming.isDarkTheme)
                                widgetDropShadow()
                            else
                                lightDropShadow()
                        }
                        else
                            widgetDropShadow()
                    }

                    removeDropShadowThemeSub()
                }

                properties[CardPane.PROPERTY_THEME_FIRST_RUN] = false
            }
        }
    }

    // The content is attached before op runs, so op works on a box that is already inside the
    // card, and it receives the title and icon labels so the caller can change the header.
    content!!.apply {
        box.children += this

        op(titleLabel!!, iconLabel!!)
    }

    return CardPane(box, content!!, headerBox!!, titleLabel!!, iconLabel!!)
}

/**
 * Passes every argument straight to createCardPane, adds the card to this target when
 * addChildIfPossible allows it, and returns only the outer VBox rather than the CardPane.
 */
fun EventTarget.cardPane(header: String? = null,
                         headerBinding: StringBinding? = null,
                         icon: Node? = null,
                         iconBinding: ObjectBinding<Node>? = null,
                         transparent: Boolean = false,
                         solid : Boolean = false,
                         border: Boolean = true,
                         cutoutHeader: Boolean = false,
                         greyHeader: Boolean = false,
                         noHeader: Boolean = false,
                         spacing: Number? = null,
                         dropShadow: Boolean = false,
                         dropShadowIsThemeDependent: Boolean = true,
                         dropShadowOverride: DropShadow? = null,
                         greyHeaderColorOverride: Color? = null,
                         backgroundColor: Color? = null,
                         shapeIsRoundedRectangle: Boolean = defaultShapeIsRoundedRectangle,
                         onHeaderClick: ((MouseEvent, HBox, VBox) -> Unit)? = null,
                         op: VBox.(Label, Label) -> Unit = { _, _ -> }): VBox {
    val cardPane = createCardPane(
        header,
        headerBinding,
        icon,
        iconBinding,
        transparent,
        solid,
        border,
        cutoutHeader,
        greyHeader,
        noHeader,
        spacing,
        dropShadow,
        dropShadowIsThemeDependent,
        dropShadowOverride,
        greyHeaderColorOverride,
        backgroundColor,
        shapeIsRoundedRectangle,
        onHeaderClick,
        op
    )
    addChildIfPossible(cardPane.card)
    return cardPane.card
}

/**
 * The grid is built with a no-op op, attached to the receiver, and only then handed to op, so the
 * caller's code sees a grid that already has a parent.
 */
fun EventTarget.cardContentGrid(widthCol0: FXSize? = null,
                                widthCol1: FXSize? = null,
                                op: GridPane.(FXSize?, FXSize?) -> Unit = { _, _ -> }): GridPane{

    val grid = buildCardContentGrid(widthCol0, widthCol1)

    addChildIfPossible(grid)
    grid.op(widthCol0, widthCol1)
    return grid
}


/**
 * Column 0 defaults to a preferred width of 200 and column 1 takes the remaining width. Example:
 * widthCol0 with only pref = 120 sets just prefWidth 120 and leaves min and max unchanged. Here op
 * runs on the detached grid before it is returned.
 */
fun buildCardContentGrid(widthCol0: FXSize? = null,
                         widthCol1: FXSize? = null,
                         op: GridPane.(FXSize?, FXSize?) -> Unit = { _, _ -> }): GridPane
{
    val grid = GridPane().apply {
        //Column 0
        constraintsForColumn(0)?.apply {
            // Without a given size, the label column only gets a preferred width, so the layout
            // can still shrink or stretch it.
            if (widthCol0 == null)
                prefWidth = 200.0
            else {
                widthCol0.min?.let { minWidth = it.toDouble() }
                widthCol0.pref?.let { prefWidth = it.toDouble() }
                widthCol0.max?.let { maxWidth = it.toDouble() }
            }
        }

        //Column 1
        constraintsForColumn(1)?.apply {
            // Without a given size, column 1 has no upper limit, which lets it stretch to the full
            // width of the grid.
            if (widthCol1 == null)
                maxWidth = Double.MAX_VALUE
            else {
                widthCol1.min?.let { minWidth = it.toDouble() }
                widthCol1.pref?.let { prefWidth = it.toDouble() }
                widthCol1.max?.let { maxWidth = it.toDouble() }
            }
            // Fill and ALWAYS grow apply even when widthCol1 is given, so column 1 takes any extra
            // width, up to its max if one was set.
            isFillWidth = true
            hgrow = Priority.ALWAYS
        }

        // An unlimited max width lets the grid stretch across its container; the gaps give 5 px
        // between rows and 10 px between columns.
        maxWidth = Double.MAX_VALUE
        vgap = 5.0
        hgap = 10.0
    }

    op.invoke(grid, widthCol0, widthCol1)

    return grid
}

/**
 * The getter creates a new Separator on every read, so each use gets its own node; a JavaFX node
 * can only belong to one parent.
 */
val cardContentSeparator: Separator
    get() = Separator().apply {
        maxWidth = Double.MAX_VALUE
        styleClass += "header-color"
    }

/**
 * A grey header takes precedence over a cutout header, which matches the order in which the header
 * style classes are chosen; any other card gets null.
 */
private fun buildExtStyle(greyHeaderColorOverride: Color?,
						  greyHeader: Boolean,
						  border: Boolean,
						  cutoutHeader: Boolean,
						  transparent: Boolean,
						  theme : Theming.Theme): CardCSSStyle?
{
	// The override colour is used as given; otherwise the grey is a darker shade of the themed box
	// background.
	val greyHeaderColor = greyHeaderColorOverride ?: Theming.colorBoxBackground.darker()

	return if (greyHeader) {
		// With border off, the border is coloured transparent instead of matching the grey header.
		val borderColor = if (border) greyHeaderColor else Color.TRANSPARENT
		// A left-out argument keeps its default.
		Theming.getExtendedCardCSSStyle(
				headerBackground = greyHeaderColor,
				borderColor = borderColor,
				headerBorder = false,
				borderHeaderContent = false)
	} else if (cutoutHeader) {
		// A light theme gives the title and icon colorHeaderBar, and a dark one gives
		// colorHeaderBarLight. A transparent card drops the header border and gets a
		// header-to-content border instead; an opaque card gets the reverse.
		Theming.getExtendedCardCSSStyle(
				headerBackground = Color.TRANSPARENT,
				headerTitleBackground = if (!theme.isDark) Theming.colorHeaderBar else Theming.colorHeaderBarLight,
				headerIconBackground = if (!theme.isDark) Theming.colorHeaderBar else Theming.colorHeaderBarLight,
				headerBorder = !transparent,
				borderHeaderContent = transparent)
	} else {
		null
	}
}
