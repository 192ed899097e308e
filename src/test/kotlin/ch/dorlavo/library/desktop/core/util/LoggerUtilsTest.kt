/*
 * Checks the Log4j helpers. createLogger and newLogger name a logger after its class and
 * namedLogger after a string. Each level helper logs either a lazily built message or a plain
 * string, with an optional throwable. capture adds a logger config with a Capture appender for one
 * name, refreshes the context, runs the block and then removes the config in finally, so only
 * events from that block are collected.
 */
package ch.dorlavo.library.desktop.core.util

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.apache.logging.log4j.Level
import org.apache.logging.log4j.core.LogEvent
import org.apache.logging.log4j.core.LoggerContext
import org.apache.logging.log4j.core.appender.AbstractAppender
import org.apache.logging.log4j.core.config.LoggerConfig
import org.apache.logging.log4j.core.config.Property
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LoggerUtilsTest {
    /**
     * createLogger called inside this class must give a logger named after Service.
     */
    private class Service {
        val log = createLogger()
    }

    /**
     * Records the level, formatted text and throwable of each event; filter and layout are null,
     * and true tells the appender to ignore exceptions.
     */
    private class Capture : AbstractAppender("t3-capture", null, null, true, Property.EMPTY_ARRAY) {
        val events = mutableListOf<Triple<Level, String, Throwable?>>()
        override fun append(event: LogEvent) {
            events += Triple(event.level, event.message.formattedMessage, event.thrown)
        }
    }

    private fun capture(name: String, level: Level, block: (Capture) -> Unit) {
        val ctx = LoggerContext.getContext(false)
        val capture = Capture().apply { start() }
        // Additivity false keeps these events away from parent loggers; level is the lowest level
        // the capture receives.
        ctx.configuration.addLogger(name, LoggerConfig(name, level, false).apply { addAppender(capture, null, null) })
        // updateLoggers makes loggers already handed out pick up the new config.
        ctx.updateLoggers()
        try {
            block(capture)
        } finally {
            ctx.configuration.removeLogger(name)
            ctx.updateLoggers()
        }
    }

    @Test
    fun `a class's logger logs lazily built messages under the class name`() {
        capture(Service::class.qualifiedName!!, Level.INFO) { cap ->
            var built = 0
            val log = Service().log
            // INFO passes and builds its message; DEBUG is below INFO, so its lambda never runs
            // and built stays at 1.
            log.infoLog { built++; "started" }
            log.debugLog { built++; "detail" }
            assertEquals(listOf(Triple(Level.INFO, "started", null)), cap.events)
            assertEquals(1, built)
        }
    }

    @Test
    fun `each helper logs at its own level, with the throwable when given`() {
        capture("t3.levels", Level.TRACE) { cap ->
            val log = "t3.levels".namedLogger()
            val e = RuntimeException()
            // Twelve calls in all: six lambda forms and then six string forms, each run going from
            // TRACE to FATAL.
            log.traceLog { "a" }; log.debugLog(e) { "b" }; log.infoLog { "c" }
            log.warnLog(e) { "d" }; log.errorLog { "e" }; log.fatalLog(e) { "f" }
            log.traceLog("g", e); log.debugLog("h"); log.infoLog("i", e)
            log.warnLog("j"); log.errorLog("k", e); log.fatalLog("l")
            val levels = listOf(Level.TRACE, Level.DEBUG, Level.INFO, Level.WARN, Level.ERROR, Level.FATAL)
            assertEquals(levels + levels, cap.events.map { it.first })
            assertEquals("abcdefghijkl".map { it.toString() }, cap.events.map { it.second })
            // The throwable is expected on odd indices in the lambda half and on even indices in
            // the string half; for example, index 1 (debugLog(e)) and index 6 (traceLog("g", e))
            // both carry e.
            assertEquals(List(12) { (it % 2 == 1) == (it < 6) }, cap.events.map { it.third === e })
        }
    }

    @Test
    fun `newLogger and WithLogger are named after their class`() {
        assertEquals(Service::class.qualifiedName, Service().newLogger.name)
        // WithLogger.logger carries WithLogger's own qualified name.
        assertEquals("ch.dorlavo.library.desktop.core.util.WithLogger", WithLogger.logger.name)
    }

    @Test
    fun `printSystemProperties writes to stdout, or to the given logger at debug level`() {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // stdout is swapped for a buffer and restored in finally, even if printing throws.
        System.setOut(PrintStream(out, true))
        try {
            printSystemProperties()
        } finally {
            System.setOut(stdout)
        }
        assertTrue(out.toString().contains("java.version=${System.getProperty("java.version")}\n"))
        capture("t3.props", Level.DEBUG) { cap ->
            printSystemProperties("t3.props".namedLogger())
            // The logger form writes exactly 16 events, all at DEBUG, and one of them is the
            // user.dir line as key=value.
            assertEquals(16, cap.events.size)
            assertTrue(cap.events.all { it.first == Level.DEBUG })
            assertTrue(cap.events.any { it.second == "user.dir=${System.getProperty("user.dir")}" })
        }
    }
}
