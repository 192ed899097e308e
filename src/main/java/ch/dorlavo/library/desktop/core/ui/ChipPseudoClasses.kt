package ch.dorlavo.library.desktop.core.ui

import javafx.css.PseudoClass

/**
 * Coloring pseudo-classes for the chip builders; each builder turns one on, and ITR is the
 * default.
 */
object ChipPseudoClasses {
    val ITR: PseudoClass = PseudoClass.getPseudoClass("itr")
    val PERFORMANCE: PseudoClass = PseudoClass.getPseudoClass("performance")
    val SOFTWARE: PseudoClass = PseudoClass.getPseudoClass("software")
    val SECURITY: PseudoClass = PseudoClass.getPseudoClass("security")
    val SPEED: PseudoClass = PseudoClass.getPseudoClass("speed")
}
