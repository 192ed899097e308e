/*
 * Declares a service that builds JavaFX text content from a string as a TextFlow, an observable
 * node list, a FlowPane or one Text, each taking an optional word-splitting flag and extra style
 * classes.
 */
package ch.dorlavo.library.desktop.core.ui.text

import javafx.collections.ObservableList
import javafx.scene.Node
import javafx.scene.layout.FlowPane
import javafx.scene.text.Text
import javafx.scene.text.TextFlow

interface TextFlowService {
    fun textFlowFromString(text: String, splitWords: Boolean = false, vararg additionalStyleClass: String): TextFlow
    fun nodeListFromString(text: String, splitWords: Boolean = false, vararg additionalStyleClass: String): ObservableList<Node>
    fun flowPaneFromString(text: String, splitWords: Boolean = false, vararg additionalStyleClass: String): FlowPane
    /**
     * Both style sets default to empty, so a call with only the text passes no styles from either
     * set.
     */
    fun fromString(text: String, defaultStyles: Set<TextFlowStyle> = setOf(), styles: Set<TextFlowStyle> = setOf(), vararg additionalStyleClass: String): Text

    /**
     * Each style pairs a short attribute code with a CSS style class; DEFAULT alone has an empty
     * attribute code.
     */
    enum class TextFlowStyle(val attribute: String, val styleClass: String) {
        DEFAULT("", "tfs-default"),
        BOLD("b", "tfs-bold"),
        ITALIC("i", "tfs-italic"),
        UNDERLINED("u", "tfs-underlined"),
        SUPERTEXT("h", "tfs-sup"),
        SUBTEXT("l", "tfs-sub"),
        SMALL("-", "tfs-small"),
        LARGE("+", "tfs-large"),
        COLOR_BLACK("0", "tfs-black"),
        COLOR_WHITE("9", "tfs-white"),
        COLOR_PRIMARY("1", "tfs-primary"),
        COLOR_SECONDARY("2", "tfs-secondary"),
        COLOR_TERTIARY("3", "tfs-tertiary"),
        COLOR_ERROR("4", "tfs-error"),
        COLOR_POSITIVE("5", "tfs-positive"),
        COLOR_WARNING("6", "tfs-warning"),
        COLOR_NEUTRAL("7", "tfs-neutral");
    }

    companion object {
        /**
         * Creates a new implementation on every call and runs init() before returning it, so
         * callers never get a shared or uninitialised instance.
         */
        fun getInstance(): TextFlowService = TextFlowServiceImpl().apply { init() }
    }
}
