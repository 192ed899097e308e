/*
 * Runs work off and on the JavaFX application thread and sends uncaught errors to a pluggable
 * crash reporter. Two executors are created lazily and cached: one hands each task to the FX
 * thread, the other is a fixed thread pool. doAsynchronously chains a preparation step on the FX
 * executor, the work on the pool, and the failure and finish callbacks back on the FX executor.
 * After shutdown() sets its flag, requests are refused and the executor getters return null.
 * Uncaught thread exceptions and coroutine exceptions are logged and then passed to
 * crashReportSender.
 */
package ch.dorlavo.library.desktop.core.util

import java.io.PrintWriter
import java.io.StringWriter
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.function.Consumer
import java.util.function.Supplier

import javafx.application.Platform
import javafx.util.Pair

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

import org.apache.logging.log4j.Logger

object ExecutorHelper {
    internal val logger by lazy { createLogger() }
    /**
     * Created on the first fx() call and cleared again by shutdown().
     */
    private var fx: Executor? = null
    private var async: ExecutorService? = null
    /**
     * Only ever set to true, so a shut-down helper stays unusable for the rest of the process.
     */
    private var shutdown = false
    /**
     * Defaults to a no-op, so until a sender is set, failures are only logged.
     */
    private var crashReportSender: (Throwable, Array<String>) -> Unit = { _, _ -> }
    /**
     * Read only when the pool is first built, so a change made after the first async() call does
     * not resize an existing pool.
     */
    private var asyncThreadCount: UInt = 1u

    fun setCrashReportSender(op: (Throwable, Array<String>) -> Unit) {
        crashReportSender = op
    }

    fun setAsyncThreadCount(count: UInt) {
        // Because the type is unsigned, zero is the only value this rejects.
        if (count < 1u) throw IllegalArgumentException("Thread count must be greater than 0.")
        else asyncThreadCount = count
    }

    // Executor that runs its tasks on the JavaFX application thread.
    fun fx(): Executor? {
        return if (shutdown) {
            logger.warn("ExecutorHelper is already in shutdown. Can't accept new requests.")
            null
        } else {
            // Each task runs through runOnFXThread, so a task submitted from the FX thread runs
            // inline instead of being queued.
            fx ?: Executor { runOnFXThread(it::run) }.also { fx = it }
        }
    }

    fun async(): ExecutorService? {
        return if (shutdown) {
            logger.warn("ExecutorHelper is already in shutdown. Can't accept new requests.")
            null
        } else {
            // The pool's threads are named from the format, for example task-0 and then task-1.
            async ?: initExecutorService("task-%d").also { async = it }
        }
    }

    fun <T> doAsynchronously(
        prepareOnUI: Runnable?,
        doAsync: Supplier<T?>?,
        failOnUI: Consumer<Exception?>?,
        finishOnUI: Consumer<T?>?
    ) {
        if (shutdown) {
            logger.warn("ExecutorHelper is already in shutdown. Can't accept new requests.")
            return
        }
        val fx = fx()
        val async = async()
        if (fx == null || async == null) {
            logger.warn("Couldn't initiate necessary Executors. Therefore I couldn't execute the request.")
            return
        }
        // The work step starts only after the preparation step completes on the FX thread. Each
        // stage catches its own exceptions, so the chain always reaches the finish stage.
        val future = CompletableFuture.supplyAsync({
            try {
                prepareOnUI?.run()
            } catch (e: Exception) {
                logger.error("Exception caught during on-UI-preparation: ${e.message}", e)
            }
            return@supplyAsync null
        }, fx).thenApplyAsync({ _ ->
            return@thenApplyAsync when (doAsync) {
                // A missing work step still produces a result, so finishOnUI is called with null.
                null -> Pair<T?, Exception?>(null, null)
                else ->
                    try {
                        val result = doAsync.get()
                        Pair<T?, Exception?>(result, null)
                    } catch (e: Exception) {
                        logger.error("Exception caught during async-task: ${e.message}", e)
                        // The exception is carried in the pair's value and the result key is null,
                        // so the last stage can tell the two outcomes apart.
                        Pair<T?, Exception?>(null, e)
                    }
            }
        }, async)
        future.thenAcceptAsync({ result ->
            if (result.value != null) {
                try {
                    failOnUI?.accept(result.value)
                } catch (e: Exception) {
                    logger.error("Exception caught during on-UI-failure handling: ${e.message}", e)
                }
            }
            try {
                finishOnUI?.accept(result.key)
            } catch (e: Exception) {
                logger.error("Exception caught during on-UI-finish handling: ${e.message}", e)
            }
        }, fx)
    }

    fun shutdown() {
        shutdown = true
        if (fx != null) {
            fx = null
            logger.debug("FX Executor is dereferenced.")
        }
        // The pool reference is kept, but the shutdown flag stops async() from handing it out
        // again.
        async?.let { shutdownExecutorService(it) }
    }

    fun runOnFXThread(op: () -> Unit) {
        // On the FX thread op runs synchronously before this returns. From any other thread it
        // runs later.
        when (Platform.isFxApplicationThread()) {
            true -> op()
            false -> Platform.runLater(op)
        }
    }

    fun registerDefaultUncaughtExceptionHandler() {
        Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler)
    }

    val uncaughtExceptionHandler: Thread.UncaughtExceptionHandler = Thread.UncaughtExceptionHandler { t, e ->
        logAndSend(t, e)
    }

    private fun logAndSend(t: Thread, e: Throwable) {
        val message = "Uncaught exception on thread '%s' (id=%s, prio=%d). State was %s. Message was: %s".format(
                t.name, t.id, t.priority, t.state, e.message)
        // The full trace text is logged only at debug level, but it is always included in the
        // crash report.
        val stackTrace = StringWriter().also { e.printStackTrace(PrintWriter(it)) }.let { "StackTrace: $it" }
        logger.error(message, e)
        logger.debug(stackTrace)
        crashReportSender(e, arrayOf(message, stackTrace))
    }

    val coroutineExceptionHandler: CoroutineExceptionHandler = createCoroutineExceptionHandler()
    fun createCoroutineExceptionHandler(altLogger: Logger? = null): CoroutineExceptionHandler {
        // Keyed as CoroutineExceptionHandler, so adding this object to a coroutine context
        // installs it as that context's handler.
        return object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                val message = "Uncaught coroutine exception in context '%s'. Message was: %s".format(
                        context.toString(), exception.message)
                (altLogger ?: logger).error(message, exception)
                crashReportSender(exception, arrayOf(message))
            }
        }
    }

    private fun initExecutorService(nameFormat: String) =
            Executors.newFixedThreadPool(asyncThreadCount.toInt(), createThreadFactory(nameFormat, null, null,
                    Thread.UncaughtExceptionHandler { t, e -> logAndSend(t, e) }))

    private fun createThreadFactory(
        nameFormat: String?,
        daemon: Boolean?,
        priority: Int?,
        uncaughtExceptionHandler: Thread.UncaughtExceptionHandler?
    ): ThreadFactory {
        val backingThreadFactory = Executors.defaultThreadFactory()
        // The counter exists only when there is a name format. Each new thread takes the next
        // number.
        val count = nameFormat?.let { AtomicLong(0) }
        return ThreadFactory { runnable ->
            backingThreadFactory.newThread(runnable).apply {
                // count is non-null whenever nameFormat is, because both are derived from
                // nameFormat.
                nameFormat?.let { String.format(Locale.ROOT, it, count!!.andIncrement).let { name = it } }
                daemon?.let { isDaemon = it }
                priority?.let { this.priority = it }
                uncaughtExceptionHandler?.let { this.uncaughtExceptionHandler = it }
            }
        }
    }

    // Gives running tasks up to one second to finish before forcing the shutdown.
    fun shutdownExecutorService(executorService: ExecutorService, hint: String? = null) {
        executorService.shutdown()
        try {
            // The result is ignored. The finally block calls shutdownNow regardless, which
            // interrupts any tasks still running after the wait.
            executorService.awaitTermination(1, TimeUnit.SECONDS)
        } catch (ie: InterruptedException) {
            logger.error("Problem while waiting for async scheduler termination.", ie)
            return
        } finally {
            executorService.shutdownNow()
            val shutdownMsg = when {
                // The helper's own pool is matched by identity. Other services are labelled with
                // the hint.
                executorService === async -> "Async"
                else -> hint ?: "Unknown"
            }
            logger.info("$shutdownMsg Executor is shutting down now.")
        }
    }
}
