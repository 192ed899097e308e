package ch.dorlavo.library.desktop.core.ui

/**
 * Adds/removes named functions to this component.
 *
 * Useful as a remote controller / interaction to this component.
 */
interface NamedHandler
{
    /**
     * Adds a function to this component that is accessible via the specified [name].
     */
    fun <IN, OUT> addHandler(name: String, op: (IN) -> OUT)

    /**
     * Removes a function from this component by the specified [name].
     */
    fun removeHandler(name: String)
}
