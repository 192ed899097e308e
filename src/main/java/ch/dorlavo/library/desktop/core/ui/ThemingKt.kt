@file:JvmName("ThemingKt")

package ch.dorlavo.library.desktop.core.ui

import javafx.scene.paint.Color

//Colors

private fun Double.times255() = (this * 255).toInt()

/**
 * Converts any Color with the format 0xRRGGBBAA to a CSS format #RRGGBBAA
 */
fun Color.toCSSColor() = toString().replace("0x", "#")

/**
 * Makes this color compatible with CSS colors.
 * Assignable to any css property that asks for color values.
 */
fun Color.toCSSRGBAColor() =
    "rgba(${red.times255()}, ${green.times255()}, ${blue.times255()}, $opacity)"
