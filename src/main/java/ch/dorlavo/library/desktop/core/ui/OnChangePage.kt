package ch.dorlavo.library.desktop.core.ui

/**
 * Interface for ui types that have pages that can be navigated back or forward.
 */
interface OnChangePage
{
    /**
     * Runs on any page turn triggered by the ui type navigation.
     */
    fun onChangePage(): Boolean
}
