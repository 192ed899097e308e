package ch.dorlavo.library.desktop.core.ui

import ch.dorlavo.library.desktop.core.util.Disposable

/**
 * Helper interface to ease writing UI components following the MVC pattern.
 *
 * @property INIT Type for the components params when being initialized
 * @property BUILD Type for the build routines scope
 */
interface MVCUIComponent<INIT : Any, BUILD : Any> : UIComponent<INIT, BUILD>, Disposable {
    /**
     * Pseudo-constructor-property for the controller.
     */
    var controller: UIController<UIComponent<INIT, BUILD>>
}
