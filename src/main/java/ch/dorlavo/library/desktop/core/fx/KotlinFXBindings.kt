/*
 * Binds a StringProperty one-way to the text form of another observable value. The lambda passed
 * to createStringBinding re-runs whenever that value changes, and on each run picks a converter, a
 * format or toString.
 */
package ch.dorlavo.library.desktop.core.fx

import java.text.Format

import javafx.beans.binding.Bindings
import javafx.beans.property.StringProperty
import javafx.beans.value.ObservableValue
import javafx.util.StringConverter

fun <T> StringProperty.bindStringProperty(
    converter: StringConverter<T>?,
    property: ObservableValue<T>,
    format: Format?
) {
    // The converter wins over the format; without either, plain toString() is used
    val toStringConverter = {
        when {
            converter != null -> converter.toString(property.value)
            format != null -> format.format(property.value)
            else -> property.value?.toString()
        }
    }
    bind(Bindings.createStringBinding(toStringConverter, property))
}
