/*
 * Declares a lookup returning an instance of a requested type, or null.
 */
package ch.dorlavo.library.desktop.core.util

import kotlin.reflect.KClass

interface InjectionFacade {
    fun <T : Any> get(
        type: KClass<T>,
        namedQualifier: String? = null,
        vararg parameters: Any,
    ): T?
}
