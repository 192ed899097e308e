/*
 * Kotlin-style entry points over ExecutorHelper that take lambdas instead of Java functional
 * interfaces. Most of them take an ifNull callback, which runs instead of the work when the helper
 * has been shut down and returns no executor.
 */
@file:JvmName("ExecutorHelperKt")

package ch.dorlavo.library.desktop.core.util

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.function.Consumer
import java.util.function.Supplier

import kotlinx.coroutines.CoroutineExceptionHandler

import org.apache.logging.log4j.Logger

val defaultExceptionHandler = ExecutorHelper.coroutineExceptionHandler

fun execAsync(
    ifNull: () -> Unit = {},
    op: ExecutorService.() -> Unit
) {
    // op returns Unit and is never null, so ifNull runs only when no executor is available.
    ExecutorHelper.async()?.let(op) ?: ifNull()
}

fun execOnAsync(
    ifNull: () -> Unit = {},
    op: () -> Unit
) {
    // execute, not submit, so an exception thrown by op reaches the uncaught-exception handler.
    execAsync(ifNull) { execute { op() } }
}

fun execOnAsync(
    ifNull: () -> Unit = {},
    op: Runnable
) {
    execAsync(ifNull) { execute(op) }
}

fun execFx(
    ifNull: () -> Unit = {},
    op: Executor.() -> Unit
) {
    ExecutorHelper.fx()?.let(op) ?: ifNull()
}

fun execOnFx(
    ifNull: () -> Unit = {},
    op: () -> Unit
) {
    execFx(ifNull) { execute(op) }
}

fun execOnFx(
    ifNull: () -> Unit = {},
    op: Runnable
) {
    execFx(ifNull) { execute(op) }
}

/**
 * On failure, or when the work returns null, t is null and is passed through the unchecked cast
 * unchanged.
 */
@Suppress("UNCHECKED_CAST")
fun <T> doAsynchronously(
    prepareOnUI: () -> Unit = {},
    failOnUI: Exception.() -> Unit = {},
    finishOnUI: (T) -> Unit = {},
    doAsync: () -> T
) {
    ExecutorHelper.doAsynchronously(
        Runnable { prepareOnUI() },
        Supplier<T?> { doAsync() },
        Consumer<Exception?> { e -> e?.failOnUI() },
        Consumer<T?> { t -> finishOnUI(t as T) })
}

fun execAsync() = ExecutorHelper.async()

fun execFx() = ExecutorHelper.fx()

/**
 * Without a logger the shared default handler is reused. With one, a new handler is built on each
 * call.
 */
fun exceptionHandler(logger: Logger? = null): CoroutineExceptionHandler = when {
    logger != null -> ExecutorHelper.createCoroutineExceptionHandler(logger)
    else -> defaultExceptionHandler
}
