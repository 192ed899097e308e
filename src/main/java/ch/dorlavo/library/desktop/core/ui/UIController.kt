/*
 * Base for controllers bound to one UI component; dispose does nothing unless overridden.
 */
package ch.dorlavo.library.desktop.core.ui

import ch.dorlavo.library.desktop.core.util.Disposable

abstract class UIController<UI : UIComponent<*, *>>(val ui: UI) : Disposable {
	
	abstract fun init()
	
	override fun dispose() {
	
	}
}
