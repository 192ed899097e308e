/*
 * Checks how TextFlowService turns `{attributes|text}` markup into Text nodes carrying `tfs-*`
 * style classes; no stage is needed.
 */
package ch.dorlavo.library.desktop.core.ui.text

import javafx.scene.Node
import javafx.scene.text.Text
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TextFlowServiceTest {
    private val service = TextFlowService.getInstance()

    /**
     * Reduces nodes to (text, style classes) pairs for comparison.
     */
    private fun runs(nodes: List<Node>) = nodes.map { (it as Text).text to it.styleClass.toList() }

    @Test
    fun `textFlowFromString styles the marked runs`() {
        // In `{i1|...}`, `i` adds italic and `1` adds primary; unmarked runs get only the default
        // class.
        val flow = service.textFlowFromString("Plain {b|bold} and {i1|italic primary}")
        assertEquals(
            listOf(
                "Plain " to listOf("tfs-default"),
                "bold" to listOf("tfs-default", "tfs-bold"),
                " and " to listOf("tfs-default"),
                "italic primary" to listOf("tfs-default", "tfs-italic", "tfs-primary")
            ),
            runs(flow.children)
        )
    }

    @Test
    fun `splitWords gives one Text per word, spaces kept`() {
        // With `splitWords`, the marked run becomes one Text per word, the space staying on the
        // first word.
        val pane = service.flowPaneFromString("{u|two words}", splitWords = true)
        assertEquals(listOf("two " to listOf("tfs-default", "tfs-underlined"), "words" to listOf("tfs-default", "tfs-underlined")), runs(pane.children))
    }

    @Test
    fun `additional style classes go on every Text, fromString keeps its text as is`() {
        // `+` adds the large style; the extra class "x" is appended last on every run, marked or
        // not.
        assertEquals(listOf("a " to listOf("tfs-default", "x"), "b" to listOf("tfs-default", "tfs-large", "x")),
            runs(service.nodeListFromString("a {+|b}", false, "x")))
        // `fromString` does not parse markup: the text stays as given and gets the default style,
        // the error colour and "y".
        val text = service.fromString("{b|raw}", setOf(TextFlowService.TextFlowStyle.DEFAULT), setOf(TextFlowService.TextFlowStyle.COLOR_ERROR), "y")
        assertEquals("{b|raw}" to listOf("tfs-default", "tfs-error", "y"), text.text to text.styleClass.toList())
    }

    @Test
    fun `malformed markup stays literal, unknown attributes are ignored`() {
        // An unclosed brace and an empty attribute list stay literal text; the unknown `z` is
        // skipped while `b` still applies.
        assertEquals(listOf("a {b|open" to listOf("tfs-default")), runs(service.nodeListFromString("a {b|open")))
        assertEquals(listOf("{|x}" to listOf("tfs-default")), runs(service.nodeListFromString("{|x}")))
        assertEquals(listOf("x" to listOf("tfs-default", "tfs-bold")), runs(service.nodeListFromString("{zb|x}")))
    }
}
