/*
 * Shared log4j logger for UI code, registered under a fixed name.
 */
package ch.dorlavo.library.desktop.core.ui

import ch.dorlavo.library.desktop.core.util.namedLogger

import org.apache.logging.log4j.Logger

val logger: Logger = "ch.dorlavo.library.desktop.core.ui.UI".namedLogger()
