package ch.dorlavo.library.desktop.core.ui

import javafx.scene.control.MenuItem

/**
 * Receiver of [MenuItem]s.
 */
interface MenuConsumer {

    /**
     * Set the given menu items for this component.
     *
     * @param menuItems could be null; setting if passed is totally up to your implementation
     */
    fun setMenu(menuItems: List<MenuItem>?)

}
