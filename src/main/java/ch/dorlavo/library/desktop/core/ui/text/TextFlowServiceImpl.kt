package ch.dorlavo.library.desktop.core.ui.text

import ch.dorlavo.library.desktop.core.ui.text.TextFlowService.TextFlowStyle
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.scene.Node
import javafx.scene.layout.FlowPane
import javafx.scene.text.Text
import javafx.scene.text.TextFlow

/**
 * Markup: a styled run is written `{attrs|text}`, where attrs is one or more [TextFlowStyle.attribute]
 * characters and text runs to the closing `}`; text outside braces is plain. For example
 * `"Plain {b|bold} and {i1|italic primary}"` gives "Plain ", "bold" (BOLD), " and " and
 * "italic primary" (ITALIC, COLOR_PRIMARY). A `{` that starts no well-formed run stays literal
 * text; an unknown attribute character is ignored.
 */
class TextFlowServiceImpl : TextFlowService {

    private val styleByAttribute = mutableMapOf<Char, TextFlowStyle>()

    fun init() {
        TextFlowStyle.values().filter { it.attribute.isNotEmpty() }.associateByTo(styleByAttribute) { it.attribute[0] }
    }

    override fun textFlowFromString(text: String, splitWords: Boolean, vararg additionalStyleClass: String): TextFlow =
        TextFlow(*nodeListFromString(text, splitWords, *additionalStyleClass).toTypedArray())

    override fun flowPaneFromString(text: String, splitWords: Boolean, vararg additionalStyleClass: String): FlowPane =
        FlowPane(*nodeListFromString(text, splitWords, *additionalStyleClass).toTypedArray())

    override fun nodeListFromString(text: String, splitWords: Boolean, vararg additionalStyleClass: String): ObservableList<Node> {
        val nodes = FXCollections.observableArrayList<Node>()
        for ((run, styles) in parse(text)) {
            // Splitting after each run of spaces keeps the spaces with the word before them.
            val parts = if (splitWords) run.split(wordBoundary) else listOf(run)
            parts.filter { it.isNotEmpty() }.mapTo(nodes) { fromString(it, setOf(TextFlowStyle.DEFAULT), styles, *additionalStyleClass) }
        }
        return nodes
    }

    override fun fromString(text: String, defaultStyles: Set<TextFlowStyle>, styles: Set<TextFlowStyle>, vararg additionalStyleClass: String): Text =
        Text(text).apply {
            styleClass.addAll((defaultStyles + styles).map { it.styleClass })
            styleClass.addAll(additionalStyleClass)
        }

    // Splits the text into runs with their styles; empty runs are dropped.
    private fun parse(text: String): List<Pair<String, Set<TextFlowStyle>>> {
        val runs = mutableListOf<Pair<String, Set<TextFlowStyle>>>()
        var last = 0
        for (match in styledRun.findAll(text)) {
            runs += text.substring(last, match.range.first) to emptySet()
            runs += match.groupValues[2] to match.groupValues[1].mapNotNull { styleByAttribute[it] }.toSet()
            last = match.range.last + 1
        }
        runs += text.substring(last) to emptySet()
        return runs.filter { it.first.isNotEmpty() }
    }

    private companion object {
        val styledRun = Regex("""\{([^{}|]+)\|([^}]*)}""")
        val wordBoundary = Regex("""(?<=\s)(?=\S)""")
    }
}
