/*
 * Kotlin extension helpers for reading and changing the CSS style classes and pseudo-class states
 * of JavaFX Styleables. Most return the receiver through apply so that calls can be chained. The
 * toggle functions combine the has-checks with add or remove.
 */
package ch.dorlavo.library.desktop.core.fx

import javafx.css.PseudoClass
import javafx.css.Styleable
import javafx.scene.Node

fun <T : Styleable> T.hasClass(className: String) = styleClass.contains(className)

fun <T : Styleable> T.hasPseudoClass(className: String) =
    pseudoClassStates.contains(PseudoClass.getPseudoClass(className))

fun <T : Styleable> T.addClass(vararg className: String) = apply {
    styleClass.addAll(className)
}

fun Iterable<Styleable>.addClass(vararg cssClass: String) =
    forEach { node -> cssClass.forEach { node.addClass(it) } }


/**
 * Pseudo-class state can only be changed on a Node; any other Styleable is returned unchanged.
 */
fun <T : Styleable> T.addPseudoClass(className: String) = apply {
    (this as? Node)?.pseudoClassStateChanged(PseudoClass.getPseudoClass(className), true)
}

fun <T : Styleable> T.removePseudoClass(className: String) = apply {
    (this as? Node)?.pseudoClassStateChanged(PseudoClass.getPseudoClass(className), false)
}

fun <T : Styleable> T.removeClass(className: String, removeAll: Boolean = true) =
    apply {
        // Style class lists allow duplicates: removeAll drops every copy, while remove drops only
        // the first.
        if (removeAll) styleClass.removeAll(className) else styleClass.remove(className)
    }

fun <T : Styleable> T.toggleClass(className: String, predicate: Boolean) =
    apply {
        if (predicate) {
            // Checking first stops repeated toggling on from stacking duplicate entries; toggling
            // off removes every copy.
            if (!hasClass(className)) addClass(className)
        } else removeClass(className)
    }

fun <T : Styleable> T.togglePseudoClass(className: String, predicate: Boolean) =
    apply {
        if (predicate) {
            if (!hasPseudoClass(className)) addPseudoClass(className)
        } else removePseudoClass(className)
    }
