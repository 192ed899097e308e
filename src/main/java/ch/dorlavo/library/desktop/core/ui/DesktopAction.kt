package ch.dorlavo.library.desktop.core.ui

/**
Desktop-related actions for opening, editing and printing files,
composing mail and browsing URIs.
See `java.awt.Desktop`.
 */
enum class DesktopAction { OPEN, EDIT, PRINT, MAIL, BROWSE }
