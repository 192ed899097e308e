/*
 * Enumerates three modes, Button, MenuButton and SplitMenuButton, with no further data.
 */
package ch.dorlavo.library.desktop.core.fx

enum class ColorPickerMode { Button, MenuButton, SplitMenuButton }
