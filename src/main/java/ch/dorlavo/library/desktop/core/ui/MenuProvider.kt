package ch.dorlavo.library.desktop.core.ui

import javafx.scene.control.MenuItem

/**
 * Provides the menu items associated with a ui type implementation.
 */
interface MenuProvider
{
    /**
     * Returns the menu items applicable to an implementation of this interface
     */
    fun getMenuItems(): List<MenuItem>?
}
