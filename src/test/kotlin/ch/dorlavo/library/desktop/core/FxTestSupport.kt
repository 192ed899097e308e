package ch.dorlavo.library.desktop.core

import javafx.application.Platform
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * Test helper: starts the JavaFX toolkit once per test JVM and runs code on the FX thread.
 */
object FxTestSupport {
    init {
        // Calls made with runLater before the toolkit runs are queued, so nothing waits here.
        try {
            Platform.startup {}
        } catch (_: IllegalStateException) {
        }
        Platform.setImplicitExit(false)
    }

    /** Runs block on the FX thread, waits for it and returns its result (rethrowing its failure). */
    fun <T> fx(block: () -> T): T {
        val result = CompletableFuture<T>()
        Platform.runLater {
            try {
                result.complete(block())
            } catch (t: Throwable) {
                result.completeExceptionally(t)
            }
        }
        return try {
            result.get(20, TimeUnit.SECONDS)
        } catch (e: java.util.concurrent.ExecutionException) {
            throw e.cause ?: e
        }
    }

    /** Waits until the FX thread has handled everything queued so far. */
    fun flush() = fx { }

    /** Polls condition on the FX thread until it holds or timeoutMs passes; returns its last value. */
    fun waitFor(timeoutMs: Long = 5000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            if (fx(condition)) return true
            Thread.sleep(20)
        }
        return fx(condition)
    }
}
