/*
 * String extensions that look up translations from a Resource, format text, and assign or bind the
 * results to JavaFX StringProperty values.
 */
package ch.dorlavo.library.desktop.core.res

import javafx.beans.binding.Binding
import javafx.beans.property.StringProperty

fun String.translate(resource: Resource, vararg parameter: Any) =
    if (parameter.isNotEmpty()) resource.getSafeString(this, *parameter) else resource.getSafeString(this)

fun String.translateWith(resource: Resource) = translate(resource)

fun String.formatWith(parameter: Array<*>) = String.format(this, *parameter)

fun String.setValue(property: StringProperty) {
    property.value = this
}

fun String.applyTo(property: StringProperty) = setValue(property)

fun String.translationBinding(resource: Resource) = resource.getBinding(this)

fun Binding<String>.applyTo(property: StringProperty) {
    property.bind(this)
}
