/*
 * Wraps Log4j in Kotlin extensions for getting loggers and writing at each level. Loggers are
 * named after the receiver's class or a given string. One family of level functions takes a
 * lambda; the other takes a finished message. Both families pass the message to Log4j as a
 * Supplier and pick the Throwable overload only when one is given. printSystemProperties writes a
 * fixed set of JVM properties.
 */
package ch.dorlavo.library.desktop.core.util

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.apache.logging.log4j.util.Supplier

/**
 * Creates a logger named after the qualified name of the receiver's class.
 */
fun Any.createLogger(): Logger {
    return LogManager.getLogger(this::class.qualifiedName)
}

/**
 * Nothing is stored: every read calls createLogger again, which asks LogManager by name.
 */
val Any.newLogger: Logger
    get() = createLogger()

/**
 * Creates a logger with the receiver string as its name.
 */
fun String.namedLogger(): Logger {
    return LogManager.getLogger(this)
}

/**
 * The lambda runs only when Log4j evaluates the Supplier, so building an expensive message is
 * skipped if trace is off. The five level functions below follow the same pattern.
 */
fun Logger.traceLog(t: Throwable? = null, sup: () -> Any) {
    // With t null the Throwable-free overload is used, so no empty stack trace is logged.
    if (t != null) this.trace(Supplier { sup() }, t) else this.trace(Supplier { sup() })
}

fun Logger.debugLog(t: Throwable? = null, sup: () -> Any) {
    if (t != null) this.debug(Supplier { sup() }, t) else this.debug(Supplier { sup() })
}

fun Logger.infoLog(t: Throwable? = null, sup: () -> Any) {
    if (t != null) this.info(Supplier { sup() }, t) else this.info(Supplier { sup() })
}

fun Logger.warnLog(t: Throwable? = null, sup: () -> Any) {
    if (t != null) this.warn(Supplier { sup() }, t) else this.warn(Supplier { sup() })
}

fun Logger.errorLog(t: Throwable? = null, sup: () -> Any) {
    if (t != null) this.error(Supplier { sup() }, t) else this.error(Supplier { sup() })
}

fun Logger.fatalLog(t: Throwable? = null, sup: () -> Any) {
    if (t != null) this.fatal(Supplier { sup() }, t) else this.fatal(Supplier { sup() })

}

/**
 * The message is already built by the caller, so the Supplier here only selects the overload and
 * saves no work.
 */
fun Logger.traceLog(message: Any, t: Throwable? = null) {
    if (t != null) this.trace(Supplier { message }, t) else this.trace(Supplier { message })
}

fun Logger.debugLog(message: Any, t: Throwable? = null) {
    if (t != null) this.debug(Supplier { message }, t) else this.debug(Supplier { message })
}

fun Logger.infoLog(message: Any, t: Throwable? = null) {
    if (t != null) this.info(Supplier { message }, t) else this.info(Supplier { message })
}

fun Logger.warnLog(message: Any, t: Throwable? = null) {
    if (t != null) this.warn(Supplier { message }, t) else this.warn(Supplier { message })
}

fun Logger.errorLog(message: Any, t: Throwable? = null) {
    if (t != null) this.error(Supplier { message }, t) else this.error(Supplier { message })
}

fun Logger.fatalLog(message: Any, t: Throwable? = null) {
    if (t != null) this.fatal(Supplier { message }, t) else this.fatal(Supplier { message })
}

/**
 * Each entry is formatted as name=value and sent to logger.debug. A property the JVM lacks prints
 * as, for example, "user.country=null", since a null in a string template becomes "null".
 */
fun printSystemProperties(logger: Logger? = null) {
    val propertyNames = arrayOf(
        "file.separator",
        "java.class.path",
        "java.home",
        "java.vendor",
        "java.vendor.url",
        "java.version",
        "line.separator",
        "os.arch",
        "os.name",
        "os.version",
        "path.separator",
        "user.dir",
        "user.home",
        "user.name",
        "user.language",
        "user.country")

    // Without a logger the properties go to standard output
    propertyNames.map { "$it=${System.getProperty(it)}" }.forEach { if (logger == null) println(it) else logger.debug(it) }
}
