/*
 * Groups optional minimum, preferred and maximum sizes into one value.
 */
package ch.dorlavo.library.desktop.core.ui

/**
 * Each bound defaults to null, so callers set only the ones needed.
 */
data class FXSize(
    val min: Number? = null,
    val pref: Number? = null,
    val max: Number? = null
)
