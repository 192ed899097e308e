package ch.dorlavo.library.desktop.core.ui

/**
 * For child components, this interface allows a reaction to the change of any ui type.
 */
interface OnCurrentUIChange<T : UIType>
{
    /**
     * Is called whenever this ui type changes.
     */
    fun onChange(uiType: T?)
}
