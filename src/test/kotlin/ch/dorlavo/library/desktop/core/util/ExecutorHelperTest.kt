/*
 * Checks ExecutorHelper and its top-level helpers. doAsynchronously runs a prepare step on the FX
 * thread, the work on a pool thread named "task-…", and the finish and any failure back on the FX
 * thread. execOnFx and execOnAsync choose the executor, and uncaught errors from the pool, from
 * plain threads and from coroutines all reach the crash report sender. setUp routes reports into a
 * queue that report polls, and tearDown installs a sender that does nothing. The shutdown test
 * restores the helper's fields by reflection, so later tests can still use it.
 */
package ch.dorlavo.library.desktop.core.util

import ch.dorlavo.library.desktop.core.FxTestSupport
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import javafx.application.Platform
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.apache.logging.log4j.LogManager
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class ExecutorHelperTest {
    /**
     * Reports arrive from pool, plain and coroutine threads, so a blocking thread-safe queue
     * collects them and is read with a timeout.
     */
    private val reports = LinkedBlockingQueue<Pair<Throwable, Array<String>>>()

    @BeforeEach
    fun setUp() {
        FxTestSupport.flush()
        ExecutorHelper.setCrashReportSender { t, notes -> reports += t to notes }
    }

    @AfterEach
    fun tearDown() = ExecutorHelper.setCrashReportSender { _, _ -> }

    /**
     * Waits up to 5 seconds; if no report arrives, poll returns null and the !! fails the test.
     */
    private fun report() = reports.poll(5, SECONDS)!!

    @Test
    fun doAsynchronouslyPreparesAndFinishesOnTheFxThread() {
        // Steps are added from both the FX thread and a pool thread, hence the thread-safe
        // copy-on-write list.
        val steps = CopyOnWriteArrayList<String>()
        val done = CompletableFuture<Int>()
        doAsynchronously(
            prepareOnUI = { steps += "prepare ${Platform.isFxApplicationThread()}" },
            finishOnUI = { r: Int -> steps += "finish ${Platform.isFxApplicationThread()}"; done.complete(r) }
        ) { steps += "work ${Thread.currentThread().name.startsWith("task-")}"; 42 }
        assertEquals(42, done.get(5, SECONDS))
        // The order prepare, work, finish shows that each step waits for the one before it.
        assertEquals(listOf("prepare true", "work true", "finish true"), steps)
    }

    @Test
    fun failuresGoToFailOnUiAndFinishStillRuns() {
        val steps = CopyOnWriteArrayList<String>()
        val done = CompletableFuture<String?>()
        // prepare throws, yet the work still runs, and its error reaches failOnUI on the FX
        // thread; finishOnUI then gets null. The prepare exception never shows up in steps.
        doAsynchronously<String?>(
            prepareOnUI = { throw IllegalStateException("prepare") },
            failOnUI = { steps += "fail $message ${Platform.isFxApplicationThread()}" },
            finishOnUI = { steps += "finish $it"; done.complete(it) }
        ) { steps += "work"; throw IllegalArgumentException("boom") }
        assertNull(done.get(5, SECONDS))
        assertEquals(listOf("work", "fail boom true", "finish null"), steps)

        val noWork = CompletableFuture<String?>()
        // With three nulls the trailing lambda still runs, and it receives null.
        ExecutorHelper.doAsynchronously<String>(null, null, null) { noWork.complete(it) }
        assertNull(noWork.get(5, SECONDS))
    }

    @Test
    fun fxExecutorRunsInlineOnTheFxThreadAndAsyncOnThePool() {
        val onFx = CompletableFuture<Boolean>()
        execOnFx { onFx.complete(Platform.isFxApplicationThread()) }
        assertTrue(onFx.get(5, SECONDS))
        val order = FxTestSupport.fx {
            val o = mutableListOf("before")
            // When execOnFx is called on the FX thread it runs the block inline instead of
            // queueing it, so "inline" lands between "before" and "after".
            execOnFx { o += "inline" }
            o += "after"
            o
        }
        assertEquals(listOf("before", "inline", "after"), order)
        val pool = CompletableFuture<String>()
        execOnAsync { pool.complete(Thread.currentThread().name) }
        assertTrue(pool.get(5, SECONDS).startsWith("task-"))
        // A thread count of zero is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { ExecutorHelper.setAsyncThreadCount(0u) }
    }

    @Test
    fun uncaughtExceptionsReachTheCrashReportSender() {
        val boom = IllegalStateException("pool")
        // The block throws on a pool thread. The report carries the same throwable, a first note
        // that names the task- thread and ends with the message, and a second note that starts
        // with the stack trace.
        execAsync { execute { throw boom } }
        val (t, notes) = report()
        assertSame(boom, t)
        assertTrue(notes[0].contains("thread 'task-") && notes[0].endsWith("Message was: pool"), notes[0])
        assertTrue(notes[1].startsWith("StackTrace: java.lang.IllegalStateException: pool"), notes[1])

        // The JVM-wide default handler is put back in finally, so this registration does not reach
        // other tests.
        val old = Thread.getDefaultUncaughtExceptionHandler()
        ExecutorHelper.registerDefaultUncaughtExceptionHandler()
        try {
            Thread { throw IllegalStateException("raw") }.apply { start(); join() }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old)
        }
        assertEquals("raw", report().first.message)
    }

    @Test
    fun coroutineExceptionHandlersReachTheCrashReportSender() {
        // exceptionHandler, added to the coroutine context, catches the failed launch and sends a
        // single note ending with the message.
        CoroutineScope(Dispatchers.Default + exceptionHandler()).launch { throw IllegalStateException("co") }
        val (t, notes) = report()
        assertEquals("co", t.message)
        assertTrue(notes.single().endsWith("Message was: co"), notes.single())
        CoroutineScope(Dispatchers.Default + exceptionHandler(LogManager.getLogger("alt"))).launch {
            throw IllegalStateException("alt")
        }
        assertEquals("alt", report().first.message)
    }

    @Test
    fun shutdownStopsThePoolAndRefusesNewWork() {
        // Kept before shutdown so the pool can still be checked afterwards, since async() returns
        // null from then on.
        val pool = ExecutorHelper.async()!!
        try {
            ExecutorHelper.shutdown()
            assertTrue(pool.isShutdown)
            assertNull(ExecutorHelper.fx())
            assertNull(ExecutorHelper.async())
            var refused = 0
            // After shutdown both helpers call ifNull instead of running their block.
            execOnAsync(ifNull = { refused++ }) { }
            execOnFx(ifNull = { refused++ }) { }
            assertEquals(2, refused)
            var prepared = false
            // doAsynchronously does nothing either; the flush gives the FX thread a chance to run
            // prepare, and it must not have run.
            doAsynchronously<Unit>(prepareOnUI = { prepared = true }) { }
            FxTestSupport.flush()
            assertFalse(prepared)
        } finally {
            // shutdown is final by design; undo it so later tests in this JVM can use the helper
            listOf("shutdown" to false, "async" to null).forEach { (name, value) ->
                ExecutorHelper::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
            }
        }
    }
}
