/*
 * Supplies corner radii, arc sizes and the menu sub-header color; every getter recomputes on each
 * read, so flag or theme changes show up immediately.
 */
package ch.dorlavo.library.desktop.core.ui

import javafx.scene.paint.Color

var defaultShapeIsRoundedRectangle = false

/* Corner Radius */

val defaultCardCSSBackgroundRadiusAll
		 get() = (if (defaultShapeIsRoundedRectangle) "10 10 10 10" else "3 3 3 3")
val defaultCardCSSBackgroundRadiusTop
		 get() = (if (defaultShapeIsRoundedRectangle) "10 10 0 0" else  "3 3 0 0")
val defaultSimpleCSSBackgroundRadius
		 get() = (if (defaultShapeIsRoundedRectangle) "10" else "3")

val defaultBackgroundRadius
	get() = (if (defaultShapeIsRoundedRectangle) 10.0 else 3.0)

val defaultRoundedArcValue
	get() = (if (defaultShapeIsRoundedRectangle) 16.0 else 6.0)

/**
 * The multiplier drops to 0.6 only in rounded mode.
 */
val defaultRoundedArcMultiplier
	get() = (if (defaultShapeIsRoundedRectangle) 0.6 else 1.0)

/* Menu Header Sub-title Color */

val defaultMenuSubHeaderColor: Color
		get() = Theming.colorItr

val defaultMenuSubHeaderCSSTextFill
	get() = defaultMenuSubHeaderColor.toCSSColor()
