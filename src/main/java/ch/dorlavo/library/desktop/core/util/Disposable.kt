/*
 * Contract with one method, dispose, that releases the implementing object.
 */
package ch.dorlavo.library.desktop.core.util

interface Disposable {
    fun dispose()
}
