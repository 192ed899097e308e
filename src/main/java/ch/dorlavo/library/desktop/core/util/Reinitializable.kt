/*
 * Contract for objects whose state can be set up again through reinit.
 */
package ch.dorlavo.library.desktop.core.util

interface Reinitializable {
  fun reinit()
}
