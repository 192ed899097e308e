/*
 * Enumerates five operating-system kinds, including UNKNOWN and a legacy Windows entry.
 */
package ch.dorlavo.library.desktop.core.util

enum class OS {
    UNKNOWN,
    WINDOWS,
    WINDOWS_LEGACY,
    MAC,
    LINUX
}
