/*
 * Builds UIs reflectively, so kClass needs a constructor callable without arguments.
 */
package ch.dorlavo.library.desktop.core.ui

import kotlin.reflect.KClass
import kotlin.reflect.full.createInstance

interface UIType {
	val kClass: KClass<out UIComponent<*, *>>
	
	fun buildUI(): UIComponent<*, *> = kClass.createInstance()
}
