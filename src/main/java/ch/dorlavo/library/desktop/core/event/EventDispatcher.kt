/*
 * Delivers events to subscribers through one shared flow. Each subscription starts its own
 * collector coroutine, which takes either one exact event class or every event. `publish` emits
 * into a 64-slot buffer that drops the oldest event when full. `delayedPublish` waits before
 * emitting, and when keyed by a subscription it keeps only the newest pending job. Collectors
 * attach asynchronously and replay is zero, so events emitted before collection starts are lost.
 */
package ch.dorlavo.library.desktop.core.event

import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class EventDispatcher(private val coroutineDispatcher: CoroutineDispatcher = Dispatchers.Default) {
    private val eventChannel = MutableSharedFlow<Any>(
        replay = 0, // No replay for subscribers
        extraBufferCapacity = 64, // Buffer for pending events
        onBufferOverflow = BufferOverflow.DROP_OLDEST // Backpressure overflow policy
    )

    internal val eventBusFlow = eventChannel.asSharedFlow()

    fun publish(event: Any) {
        CoroutineScope(coroutineDispatcher).launch {
            internalPublish(event)
        }
    }

    /**
     * Suspends only when the buffer is full, but DROP_OLDEST means `emit` never actually waits.
     */
    private suspend fun internalPublish(event: Any) {
        eventChannel.emit(event)
    }

    private var mapping: ConcurrentHashMap<Subscription<*>, Job> = ConcurrentHashMap()

    fun delayedPublish(event: Any, delayMillis: Long): Job = CoroutineScope(coroutineDispatcher).launch {
        delay(delayMillis)
        internalPublish(event)
    }

    /**
     * Example from `main`: 12345 is scheduled for 1000 ms, and 500 ms later 123456 is scheduled.
     * The first job is still delaying, so it is cancelled and only 123456 arrives, about 1500 ms
     * in.
     */
    fun delayedPublish(
        sub: Subscription<*>, event: Any, delayMillis: Long
    ): Job {
        mapping[sub]?.let {
            // cancel the still pending publish for this subscription
            if (it.isActive && !it.isCompleted) it.cancel()
        }

        val newJob = delayedPublish(event, delayMillis)

        mapping[sub] = newJob

        return newJob
    }

    /**
     * `reified` captures the caller's type argument as a `KClass`, so `subscribe<String>` filters
     * on String.
     */
    inline fun <reified T : Any> subscribe(
        noinline action: suspend (T) -> Unit
    ): Subscription<T> {
        return Subscription(T::class, action)
    }

    fun subscribeAll(action: suspend (Any) -> Unit): Subscription<Any> {
        return Subscription(null,action) // null indicates all events
    }

    inner class Subscription<T : Any>(private val eventType: KClass<out T>?, internal val action: suspend (T) -> Unit) {

        /**
         * Matches by exact class equality, so instances of subclasses of `eventType` are not
         * delivered.
         */
        private val subscriptionJob: Job = CoroutineScope(coroutineDispatcher).launch {
            eventBusFlow
                .filter { eventType == null || it::class == eventType }
                .map { it as T  }
                .collect { action(it) }
        }

        private var lastJob: Job? = null

        fun unsubscribe() {
            subscriptionJob.cancel()
        }

    }

}

fun main() = runBlocking {
	val dispatcher = EventDispatcher()

	// Test 1: Type-specific subscription
	val strSubscription = dispatcher.Subscription(String::class) { message ->
		println("Received String event: $message")
	}

	// Test 2: All-event subscription
	val anySubscription = dispatcher.subscribeAll { message ->
		println("Received Any event: $message")
	}

	// Gives both collector coroutines time to start; with no replay, an earlier publish would be
	// lost.
	delay(100)

	// Test 3: Publish an event
	dispatcher.publish("Hello, World!")

	// Test 4: Unsubscribe
	strSubscription.unsubscribe()

	// Test 5: Publish again to show unsubscribed listener doesn't receive
	dispatcher.publish("Hello, World!")
	// This event is not keyed to a subscription, so later calls never cancel it.
	dispatcher.delayedPublish(1234, 3000)
	dispatcher.delayedPublish(anySubscription, 12345, 1000)
	delay(500)
	dispatcher.delayedPublish(anySubscription, 123456, 1000)
	delay(5000)
	// `strSubscription` was already cancelled, and cancelling a cancelled job has no effect.
	strSubscription.unsubscribe()
	anySubscription.unsubscribe()
}
