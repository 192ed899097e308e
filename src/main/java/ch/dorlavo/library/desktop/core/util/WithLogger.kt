/*
 * Offers one shared logger, created lazily on first access.
 */
package ch.dorlavo.library.desktop.core.util

import org.apache.logging.log4j.Logger

object WithLogger {
    val logger: Logger by lazy { this.createLogger() }
}
