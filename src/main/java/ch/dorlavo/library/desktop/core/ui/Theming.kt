/*
 * Central source of UI styling values for a JavaFX desktop client: fixed colour constants, a
 * lookup of colours by name, font sizes and weights, a shared observable light/dark theme setting,
 * a builder for card CSS strings, and loading of bundled font files from the classpath. The
 * colours and the lookup map are created once, when the singleton initialises, so the map holds
 * the same Color instances as the public fields. The theme lives in one ObjectProperty that UI
 * code can observe or set. For SYSTEM, the dark flag comes from a decider that must be installed
 * through the enum's companion before it can report anything but light. Fonts are loaded only when
 * one of the load methods is called, and getAdditionalFont returns null until then.
 */
package ch.dorlavo.library.desktop.core.ui

import ch.dorlavo.library.desktop.core.util.createLogger
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.scene.paint.Color
import javafx.scene.paint.Color.WHITE
import javafx.scene.paint.Color.web
import javafx.scene.text.Font
import javafx.scene.text.FontWeight
import org.apache.logging.log4j.Logger

/**
 * As a Kotlin object, all properties below initialise in declaration order on first access.
 * colorMap relies on this by being declared after every colour it references.
 */
object Theming {

    /**
     * Created lazily on the first log call, so reading colours or the theme never builds a logger.
     */
    private val logger: Logger by lazy { createLogger() }

    // region Colors

    // color naming: name of component / area, light/dark/transparent variant (optional)
    // transparency is set explicitly in the rgba value of each color
    @JvmStatic val colorHeaderBar: Color = web("#151543FF")
    /**
     * Each variant goes with the base colour above it. Names ending in Transparent repeat the base
     * RGB with an AA alpha byte instead of FF, which web() reads as partial opacity.
     */
    @JvmStatic val colorHeaderBarLight: Color = web("#403a6eFF")
    @JvmStatic val colorHeaderBarDark: Color = web("#00001dFF")
    @JvmStatic val colorHeaderBarTransparent: Color = web("#151543AA")

    @JvmStatic val colorItr: Color = web("#49bbd5FF")
    @JvmStatic val colorItrLight: Color = web("#82eeffFF")
    @JvmStatic val colorItrDark: Color = web("#008ba4FF")
    @JvmStatic val colorItrTransparent: Color = web("#49bbd5AA")

    @JvmStatic val colorPerformance: Color = web("#ffb900FF")
    @JvmStatic val colorPerformanceLight: Color = web("#ffeb4dFF")
    /**
     * web() given only six hex digits yields a fully opaque colour, the same result as appending
     * FF.
     */
    @JvmStatic val colorPerformanceDark: Color = web("#c78900")
    @JvmStatic val colorPerformanceTransparent: Color = web("#ffb900AA")
    /**
     * Transparent counterpart of the dark variant rather than of the base: the same RGB as
     * colorPerformanceDark with an AA alpha.
     */
    @JvmStatic val colorPerformanceDarkTransparent: Color = web("#c78900AA")

    @JvmStatic val colorSpeed: Color = web("#00a628FF")
    @JvmStatic val colorSpeedLight: Color = web("#56d959FF")
    @JvmStatic val colorSpeedDark: Color = web("#007600FF")
    @JvmStatic val colorSpeedTransparent: Color = web("#00a628AA")

    @JvmStatic val colorSoftware: Color = web("#00a7a7FF")
    @JvmStatic val colorSoftwareLight: Color = web("#59d9d8FF")
    @JvmStatic val colorSoftwareDark: Color = web("#007778FF")
    @JvmStatic val colorSoftwareTransparent: Color = web("#00a7a7AA")

    @JvmStatic val colorSecurity: Color = web("#e90050FF")
    @JvmStatic val colorSecurityLight: Color = web("#ff577cFF")
    @JvmStatic val colorSecurityDark: Color = web("#af0029FF")
    @JvmStatic val colorSecurityTransparent: Color = web("#e90050AA")

    // background colors used to indicate failed items
    @JvmStatic val colorFailureBackground: Color = web("#ffbbbbFF")
    @JvmStatic val colorFailureBackgroundTransparent: Color = web("#ffbbbbAA")
    @JvmStatic val colorFailureSelectedBackground: Color = web("#ff8888FF")

    // theme independent text colors
    @JvmStatic val colorText: Color = web("#5b5b5bFF")
    @JvmStatic val colorTextDark: Color = web("#474747FF")
    @JvmStatic val colorTextDarker: Color = web("#232323FF")
    @JvmStatic val colorTextTransparent: Color = web("#5b5b5bAA")
    @JvmStatic val colorTextLight: Color = web("#707070FF")
    @JvmStatic val colorTextLightTransparent: Color = web("#707070AA")
    @JvmStatic val colorTextLinkSpeed: Color = web("#9acd32FF")
    /**
     * The predefined WHITE constant, shared with colorBackground and colorIcon, so all three are
     * the same object.
     */
    @JvmStatic val colorTextAlternate: Color = WHITE

    // theme independent background colors
    @JvmStatic val colorBackground: Color = WHITE
    @JvmStatic val colorBoxBackground: Color = web("#e3e3e4FF")
    @JvmStatic val colorBoxBackgroundTransparent: Color = web("#e3e3e4AA")
    @JvmStatic val colorWhiteBoxBackgroundTransparent: Color = web("#ffffffAA")

    // icons, regardless of usage
    @JvmStatic val colorIcon: Color = WHITE

    // additional / alternative colors
    @JvmStatic val colorAltDarkBlue: Color = web("#4f89afFF")
    @JvmStatic val colorAltDark: Color = web("#161614FF")
    /**
     * Uses alpha 77 rather than AA, so it is more see-through than the other Transparent variants.
     */
    @JvmStatic val colorAltDarkTransparent: Color = web("#16161477")

    /**
     * These are aliases, not copies: colorButtonOk is the very object held in colorSpeed, and
     * colorButtonCancel the one in colorSecurity. The map entries for both names therefore resolve
     * to those same objects.
     */
    @JvmStatic val colorButtonOk: Color = colorSpeed
    @JvmStatic val colorButtonCancel: Color = colorSecurity

    // theme independent drop shadow colors
    @JvmStatic val colorDropShadow: Color = web("#303030FF")
    @JvmStatic val colorDropShadowTransparent: Color = web("#303030AA")
    @JvmStatic val colorDropShadowLight: Color = web("#707070FF")
    @JvmStatic val colorDropShadowLightTransparent: Color = web("#707070AA")

    // Color palettes based on Material
    @JvmStatic val materialHeader900: Color = web("#151543FF")
    /**
     * Each palette has ten steps keyed by the numeric suffix. The 900 header step has the same hex
     * value as colorHeaderBar, so the two compare equal under Color.equals even though they are
     * built separately.
     */
    @JvmStatic val materialHeader800: Color = web("#212459FF")
    @JvmStatic val materialHeader700: Color = web("#282d66FF")
    @JvmStatic val materialHeader600: Color = web("#303670FF")
    @JvmStatic val materialHeader500: Color = web("#353c78FF")
    @JvmStatic val materialHeader400: Color = web("#51578aFF")
    @JvmStatic val materialHeader300: Color = web("#6d739dFF")
    @JvmStatic val materialHeader200: Color = web("#949ab9FF")
    @JvmStatic val materialHeader100: Color = web("#bec1d5FF")
    @JvmStatic val materialHeader50: Color = web("#e5e6eeFF")
    /**
     * The T suffix marks the AA-alpha form of materialHeader200, the only transparent entry among
     * the palettes.
     */
    @JvmStatic val materialHeader200T: Color = web("#949ab9AA")

    @JvmStatic val materialComplimentary900: Color = web("#434315FF")
    @JvmStatic val materialComplimentary800: Color = web("#5f5f1dFF")
    @JvmStatic val materialComplimentary700: Color = web("#6e6f23FF")
    @JvmStatic val materialComplimentary600: Color = web("#7d7e2aFF")
    @JvmStatic val materialComplimentary500: Color = web("#8a8c30FF")
    @JvmStatic val materialComplimentary400: Color = web("#9a9b4dFF")
    @JvmStatic val materialComplimentary300: Color = web("#aaab6aFF")
    @JvmStatic val materialComplimentary200: Color = web("#c1c193FF")
    @JvmStatic val materialComplimentary100: Color = web("#d9d9bcFF")
    @JvmStatic val materialComplimentary50: Color = web("#eff0e3FF")

    @JvmStatic val materialAnalogousBlue900: Color = web("#152c43FF")
    @JvmStatic val materialAnalogousBlue800: Color = web("#28405bFF")
    @JvmStatic val materialAnalogousBlue700: Color = web("#375371FF")
    @JvmStatic val materialAnalogousBlue600: Color = web("#466688FF")
    @JvmStatic val materialAnalogousBlue500: Color = web("#547499FF")
    @JvmStatic val materialAnalogousBlue400: Color = web("#6d88abFF")
    @JvmStatic val materialAnalogousBlue300: Color = web("#849dbeFF")
    @JvmStatic val materialAnalogousBlue200: Color = web("#a4b9d6FF")
    @JvmStatic val materialAnalogousBlue100: Color = web("#c1d6efFF")
    @JvmStatic val materialAnalogousBlue50: Color = web("#e3eeffFF")

    @JvmStatic val materialAnalogousViolet900: Color = web("#2c1543FF")
    @JvmStatic val materialAnalogousViolet800: Color = web("#3b2459FF")
    @JvmStatic val materialAnalogousViolet700: Color = web("#432d65FF")
    @JvmStatic val materialAnalogousViolet600: Color = web("#4b3670FF")
    @JvmStatic val materialAnalogousViolet500: Color = web("#513d79FF")
    @JvmStatic val materialAnalogousViolet400: Color = web("#67598bFF")
    @JvmStatic val materialAnalogousViolet300: Color = web("#7e769fFF")
    @JvmStatic val materialAnalogousViolet200: Color = web("#a19bbbFF")
    @JvmStatic val materialAnalogousViolet100: Color = web("#c6c2d6FF")
    @JvmStatic val materialAnalogousViolet50: Color = web("#e8e7eeFF")

    @JvmStatic val materialTriadicViolet900: Color = web("#431543FF")
    @JvmStatic val materialTriadicViolet800: Color = web("#5d1c54FF")
    @JvmStatic val materialTriadicViolet700: Color = web("#6b205dFF")
    @JvmStatic val materialTriadicViolet600: Color = web("#792765FF")
    @JvmStatic val materialTriadicViolet500: Color = web("#842b6aFF")
    @JvmStatic val materialTriadicViolet400: Color = web("#97447dFF")
    @JvmStatic val materialTriadicViolet300: Color = web("#a96292FF")
    @JvmStatic val materialTriadicViolet200: Color = web("#c38cb0FF")
    @JvmStatic val materialTriadicViolet100: Color = web("#dbb9cfFF")
    @JvmStatic val materialTriadicViolet50: Color = web("#f0e3ebFF")

    @JvmStatic val materialTriadicBrown900: Color = web("#431515FF")
    @JvmStatic val materialTriadicBrown800: Color = web("#54221eFF")
    @JvmStatic val materialTriadicBrown700: Color = web("#632e26FF")
    @JvmStatic val materialTriadicBrown600: Color = web("#733a2fFF")
    @JvmStatic val materialTriadicBrown500: Color = web("#7f4235FF")
    @JvmStatic val materialTriadicBrown400: Color = web("#965d50FF")
    @JvmStatic val materialTriadicBrown300: Color = web("#ad786bFF")
    @JvmStatic val materialTriadicBrown200: Color = web("#cc9c92FF")
    @JvmStatic val materialTriadicBrown100: Color = web("#ebc1b6FF")
    @JvmStatic val materialTriadicBrown50: Color = web("#ffe3d6FF")

    /**
     * Looks up by the exact, case-sensitive property name, for example "colorSpeed". Any other
     * name returns null rather than throwing, so callers must handle the miss. The map is declared
     * below, but this can only run after the object has finished initialising.
     */
    fun getThemeColor(name: String): Color? {
        return colorMap[name]
    }

    /**
     * Keys are written by hand to mirror the property names. A new colour is reachable through
     * getThemeColor only after an entry is added here, and a misspelt key makes lookups of the
     * correct name return null.
     */
    @JvmStatic
    private val colorMap: Map<String, Color> = mapOf(
        "colorHeaderBar" to colorHeaderBar,
        "colorHeaderBarLight" to colorHeaderBarLight,
        "colorHeaderBarDark" to colorHeaderBarDark,
        "colorHeaderBarTransparent" to colorHeaderBarTransparent,
        "colorItr" to colorItr,
        "colorItrLight" to colorItrLight,
        "colorItrDark" to colorItrDark,
        "colorItrTransparent" to colorItrTransparent,
        "colorPerformance" to colorPerformance,
        "colorPerformanceLight" to colorPerformanceLight,
        "colorPerformanceDark" to colorPerformanceDark,
        "colorPerformanceTransparent" to colorPerformanceTransparent,
        "colorPerformanceDarkTransparent" to colorPerformanceDarkTransparent,
        "colorSpeed" to colorSpeed,
        "colorSpeedLight" to colorSpeedLight,
        "colorSpeedDark" to colorSpeedDark,
        "colorSpeedTransparent" to colorSpeedTransparent,
        "colorSoftware" to colorSoftware,
        "colorSoftwareLight" to colorSoftwareLight,
        "colorSoftwareDark" to colorSoftwareDark,
        "colorSoftwareTransparent" to colorSoftwareTransparent,
        "colorSecurity" to colorSecurity,
        "colorSecurityLight" to colorSecurityLight,
        "colorSecurityDark" to colorSecurityDark,
        "colorSecurityTransparent" to colorSecurityTransparent,
        "colorFailureBackground" to colorFailureBackground,
        "colorFailureBackgroundTransparent" to colorFailureBackgroundTransparent,
        "colorFailureSelectedBackground" to colorFailureSelectedBackground,
        "colorText" to colorText,
        "colorTextDark" to colorTextDark,
        "colorTextDarker" to colorTextDarker,
        "colorTextTransparent" to colorTextTransparent,
        "colorTextLight" to colorTextLight,
        "colorTextLightTransparent" to colorTextLightTransparent,
        "colorTextLinkSpeed" to colorTextLinkSpeed,
        "colorTextAlternate" to colorTextAlternate,
        "colorBackground" to colorBackground,
        "colorBoxBackground" to colorBoxBackground,
        "colorBoxBackgroundTransparent" to colorBoxBackgroundTransparent,
        "colorWhiteBoxBackgroundTransparent" to colorWhiteBoxBackgroundTransparent,
        "colorIcon" to colorIcon,
        "colorAltDarkBlue" to colorAltDarkBlue,
        "colorAltDark" to colorAltDark,
        "colorAltDarkTransparent" to colorAltDarkTransparent,
        "colorButtonOk" to colorButtonOk,
        "colorButtonCancel" to colorButtonCancel,
        "colorDropShadow" to colorDropShadow,
        "colorDropShadowTransparent" to colorDropShadowTransparent,
        "colorDropShadowLight" to colorDropShadowLight,
        "colorDropShadowLightTransparent" to colorDropShadowLightTransparent,
        "materialHeader900" to materialHeader900,
        "materialHeader800" to materialHeader800,
        "materialHeader700" to materialHeader700,
        "materialHeader600" to materialHeader600,
        "materialHeader500" to materialHeader500,
        "materialHeader400" to materialHeader400,
        "materialHeader300" to materialHeader300,
        "materialHeader200" to materialHeader200,
        "materialHeader100" to materialHeader100,
        "materialHeader50" to materialHeader50,
        "materialHeader200T" to materialHeader200T,
        "materialComplimentary900" to materialComplimentary900,
        "materialComplimentary800" to materialComplimentary800,
        "materialComplimentary700" to materialComplimentary700,
        "materialComplimentary600" to materialComplimentary600,
        "materialComplimentary500" to materialComplimentary500,
        "materialComplimentary400" to materialComplimentary400,
        "materialComplimentary300" to materialComplimentary300,
        "materialComplimentary200" to materialComplimentary200,
        "materialComplimentary100" to materialComplimentary100,
        "materialComplimentary50" to materialComplimentary50,
        "materialAnalogousBlue900" to materialAnalogousBlue900,
        "materialAnalogousBlue800" to materialAnalogousBlue800,
        "materialAnalogousBlue700" to materialAnalogousBlue700,
        "materialAnalogousBlue600" to materialAnalogousBlue600,
        "materialAnalogousBlue500" to materialAnalogousBlue500,
        "materialAnalogousBlue400" to materialAnalogousBlue400,
        "materialAnalogousBlue300" to materialAnalogousBlue300,
        "materialAnalogousBlue200" to materialAnalogousBlue200,
        "materialAnalogousBlue100" to materialAnalogousBlue100,
        "materialAnalogousBlue50" to materialAnalogousBlue50,
        "materialAnalogousViolet900" to materialAnalogousViolet900,
        "materialAnalogousViolet800" to materialAnalogousViolet800,
        "materialAnalogousViolet700" to materialAnalogousViolet700,
        "materialAnalogousViolet600" to materialAnalogousViolet600,
        "materialAnalogousViolet500" to materialAnalogousViolet500,
        "materialAnalogousViolet400" to materialAnalogousViolet400,
        "materialAnalogousViolet300" to materialAnalogousViolet300,
        "materialAnalogousViolet200" to materialAnalogousViolet200,
        "materialAnalogousViolet100" to materialAnalogousViolet100,
        "materialAnalogousViolet50" to materialAnalogousViolet50,
        "materialTriadicViolet900" to materialTriadicViolet900,
        "materialTriadicViolet800" to materialTriadicViolet800,
        "materialTriadicViolet700" to materialTriadicViolet700,
        "materialTriadicViolet600" to materialTriadicViolet600,
        "materialTriadicViolet500" to materialTriadicViolet500,
        "materialTriadicViolet400" to materialTriadicViolet400,
        "materialTriadicViolet300" to materialTriadicViolet300,
        "materialTriadicViolet200" to materialTriadicViolet200,
        "materialTriadicViolet100" to materialTriadicViolet100,
        "materialTriadicViolet50" to materialTriadicViolet50,
        "materialTriadicBrown900" to materialTriadicBrown900,
        "materialTriadicBrown800" to materialTriadicBrown800,
        "materialTriadicBrown700" to materialTriadicBrown700,
        "materialTriadicBrown600" to materialTriadicBrown600,
        "materialTriadicBrown500" to materialTriadicBrown500,
        "materialTriadicBrown400" to materialTriadicBrown400,
        "materialTriadicBrown300" to materialTriadicBrown300,
        "materialTriadicBrown200" to materialTriadicBrown200,
        "materialTriadicBrown100" to materialTriadicBrown100,
        "materialTriadicBrown50" to materialTriadicBrown50
    )

    // endregion

    // region Fonts & Font Sizes

    // additional fonts to load; place them in the "res" resource folder and refer to them using this path
    private const val fontResourcePrefix: String = "/res"

    // add file names of fonts to load in this list as additional resources
    private val fontResources: List<String> = listOf(
        "Ubuntu-Bold.ttf",
        "Ubuntu-BoldItalic.ttf",
        "Ubuntu-Italic.ttf",
        "Ubuntu-Light.ttf",
        "Ubuntu-LightItalic.ttf",
        "Ubuntu-Medium.ttf",
        "Ubuntu-MediumItalic.ttf",
        "Ubuntu-Regular.ttf"
    )

    /**
     * Kept apart from fontResources so the emoji font is loaded only when loadAdditionalEmojiFonts
     * is called. It still resolves under the same /res prefix.
     */
    private val emojiFontResources: List<String> = listOf(
        "NotoColorEmoji-Regular.ttf"
    )

    // reference to main font family
    const val fontFamily: String = "Ubuntu"

    /**
     * Plain Double constants with no link to the loaded Font objects, which loadFonts always
     * creates at size 12.
     */
    const val fontSizeTitle: Double = 18.0
    const val fontSizeCaption: Double = 14.0
    const val fontSizeBodyText1: Double = 16.0
    const val fontSizeGraphLabels: Double = 12.0

    /**
     * All three weights are NORMAL, so these values do not tell the text roles apart; only the
     * size constants do.
     */
    val fontWeightHeadline: FontWeight = FontWeight.NORMAL
    val fontWeightCaption: FontWeight = FontWeight.NORMAL
    val fontWeightBodyText1: FontWeight = FontWeight.NORMAL

    /**
     * For styles that use this family to pick up the emoji font, it must match the family name
     * stored inside the font file, which is spelt differently from the file name
     * NotoColorEmoji-Regular.ttf.
     */
    const val emojiFontFamily: String = "Noto Color Emoji"

    // endregion

    // region Global theming

    private val themeHolder = SimpleObjectProperty(Theme.LIGHT)
    /**
     * themeHolder starts at LIGHT. themeProperty is delegated to that holder, so it returns the
     * very same SimpleObjectProperty, and a listener or binding on it sees every change made
     * through the theme setter below.
     */
    val themeProperty: ObjectProperty<Theme> by ::themeHolder
    /**
     * A plain accessor pair over the same property. Setting the value it already holds fires no
     * change event. If some caller has bound themeProperty, this setter throws, because a bound
     * JavaFX property cannot be set directly.
     */
    var theme: Theme
        get() = themeHolder.get()
        set(value) = themeHolder.set(value)

    /**
     * Recomputed on each read. With SYSTEM it asks the installed decider every time, so a change
     * in system appearance shows up on the next read. It fires no property event, because the
     * stored value stays SYSTEM.
     */
    val isDarkTheme: Boolean
        get() = theme.isDark

    /**
     * The stored theme choice; only SYSTEM hands the dark decision to outside code.
     */
    enum class Theme {
        LIGHT,
        DARK,
        SYSTEM;

        /**
         * Computed per call rather than stored, so SYSTEM reflects whatever the decider returns at
         * that moment.
         */
        val isDark: Boolean
            get() = when (this) {
                LIGHT -> false
                DARK -> true
                // Until setIsSystemThemeDark runs, the default decider returns false, so SYSTEM
                // behaves exactly like LIGHT.
                SYSTEM -> isSystemThemeDark()
            }

        companion object {
            /**
             * Shared by all enum constants through the companion and replaced whole by each setter
             * call; only the last decider installed is used.
             */
            private var isSystemThemeDark: () -> Boolean = { false }

            /**
             * Installs the function behind SYSTEM.isDark. It is invoked on every read of isDark or
             * isDarkTheme while the theme is SYSTEM, so its cost is paid on each of those reads.
             */
            fun setIsSystemThemeDark(decider: () -> Boolean) {
                isSystemThemeDark = decider
            }
        }
    }

    // endregion

    // region Styling Utilities

    private const val cssStyleCardHeader: String =
        "-fx-fill: %s; -fx-background-color: %s; -fx-border-color: %s; -fx-border-width: %d %d %d %d;"

    /**
     * The title template and the icon template below have identical text; both take a background
     * colour and then a text fill.
     */
    private const val cssStyleCardHeaderTitle: String =
        "-fx-background-color: %s; -fx-text-fill: %s;"

    private const val cssStyleCardHeaderIcon: String =
        "-fx-background-color: %s; -fx-text-fill: %s;"

    /**
     * The top width is a %d slot filled from borderHeaderContent. Right, bottom and left are fixed
     * at 1, so the content box always has a border on those three sides.
     */
    private const val cssStyleCardContent: String =
        "-fx-border-color: %s; -fx-border-width: %d 1 1 1;"

    /**
     * Builds four inline style strings, one each for the card container, header title, header icon
     * and content. Every colour goes through toCSSColor before formatting, and border widths
     * follow the CSS order top, right, bottom, left.
     */
    fun getExtendedCardCSSStyle(
        headerFill: Color = Color.TRANSPARENT,
        headerBackground: Color = colorHeaderBar,
        headerTitleBackground: Color = Color.TRANSPARENT,
        headerTitleTextFill: Color = WHITE,
        headerIconBackground: Color = Color.TRANSPARENT,
        headerIconTextFill: Color = WHITE,
        borderColor: Color = colorHeaderBar,
        headerBorder: Boolean = true, // header border to content, full border for header & content
        borderHeaderContent: Boolean = true, // header border to content
    ): CardCSSStyle {
        // headerBorder turns the top, right and left header borders on or off together.
        val borderTRL = if (headerBorder) 1 else 0
        // The bottom header border needs both flags. headerBorder=true with
        // borderHeaderContent=false gives 0, and headerBorder=false gives 0 whatever the second
        // flag is.
        val borderB = if (!headerBorder) 0 else if (borderHeaderContent) 1 else 0

        // With both flags true, the container gets "-fx-border-width: 1 1 1 1;". With headerBorder
        // true and borderHeaderContent false, it gets "1 1 0 1" and the content gets "0 1 1 1", so
        // no line is drawn between header and content. With headerBorder false, the header gets "0
        // 0 0 0" while the content still follows borderHeaderContent.
        val containerStyle = String.format(
            cssStyleCardHeader,
            headerFill.toCSSColor(),
            headerBackground.toCSSColor(),
            borderColor.toCSSColor(),
            borderTRL,
            borderTRL,
            borderB,
            borderTRL
        )

        // The defaults give a transparent background with white text, so overriding only
        // headerBackground leaves the title and icon text white.
        val headerTitleStyle = String.format(
            cssStyleCardHeaderTitle,
            headerTitleBackground.toCSSColor(),
            headerTitleTextFill.toCSSColor()
        )

        val headerIconStyle = String.format(
            cssStyleCardHeaderIcon,
            headerIconBackground.toCSSColor(),
            headerIconTextFill.toCSSColor()
        )

        // Reuses borderColor, so the header and content edges always share one colour.
        val contentStyle = String.format(
            cssStyleCardContent,
            borderColor.toCSSColor(),
            if (borderHeaderContent) 1 else 0
        )

        // The arguments are positional, in the order container, title, icon, content. All four are
        // Strings, so swapping two of them here still compiles but applies the wrong style.
        return CardCSSStyle(
            containerStyle,
            headerTitleStyle,
            headerIconStyle,
            contentStyle
        )
    }

    // endregion

    // region Fonts

    private fun loadFonts(fontResourceList: List<String>) {
        // Each entry is resolved under fontResourcePrefix as an absolute classpath path, so
        // "Ubuntu-Bold.ttf" becomes "/res/Ubuntu-Bold.ttf". A failure for one file is logged and
        // the loop moves on to the next, so only part of the set may end up loaded.
        fontResourceList.forEach { fontPart ->
            val fontToLoad = "$fontResourcePrefix/$fontPart"
            // getResourceAsStream returns null for a missing resource, which takes the elvis
            // branch and logs a warning. use closes the stream after loading, whether or not
            // loading succeeded.
            Theming::class.java.getResourceAsStream(fontToLoad)?.use { resourceStream ->
                try {
                    // The 12.0 sets the size of the returned Font object only. Loading also makes
                    // the family known to JavaFX, so it can be requested later by family name at
                    // any size.
                    val font = Font.loadFont(resourceStream, 12.0)
                    logger.debug("Successfully loaded additional font '${font.name}' (family '${font.family}') from $fontToLoad")
                    // Keyed by the font's own name as reported by JavaFX, not by the file name;
                    // loading the same file again overwrites the entry.
                    additionalFonts[font.name] = font
                } catch (e: Exception) {
                    // Catching here keeps one bad font from stopping the remaining files or
                    // reaching the caller.
                    logger.error("Failed to load additional font from $fontToLoad: ${e.message}", e)
                }
            } ?: run {
                logger.warn("Couldn't load additional font resource from $fontToLoad!")
            }
        }
    }

    /**
     * Neither loader runs automatically. Until one is called, getAdditionalFont returns null and
     * styles naming fontFamily cannot draw on the bundled files.
     */
    fun loadAdditionalFonts() {
        loadFonts(fontResources)
    }

    /**
     * Runs independently of loadAdditionalFonts; both write into the same additionalFonts map.
     */
    fun loadAdditionalEmojiFonts() {
        loadFonts(emojiFontResources)
    }

    /**
     * Logs only at debug level, so the listing appears only when that level is enabled for this
     * logger. Fonts from the loaders show up here once they have been loaded.
     */
    fun printFontInformation() {
        logger.debug("============= FONT FAMILIES =============")
        Font.getFamilies().forEach { family ->
            logger.debug("Font Family: $family")
            Font.getFontNames(family).forEach { name ->
                logger.debug("--- $name")
            }
        }
    }

    /**
     * Declared after loadFonts but initialised with the object before any method can run, so
     * writes in loadFonts always find the map present. Only loadFonts fills it, and mutableMapOf
     * keeps entries in load order.
     */
    private val additionalFonts = mutableMapOf<String, Font>()
    /**
     * Returns null for a name never loaded, or for any name before a load method has run. The name
     * must be the font name printed in the success log line of loadFonts, not a file name.
     */
    fun getAdditionalFont(name: String): Font? {
        return additionalFonts[name]
    }

    // endregion

}
