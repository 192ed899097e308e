package ch.dorlavo.library.desktop.core.event

import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

class EventDispatcher(private val coroutineDispatcher: CoroutineDispatcher = Dispatchers.Default) {
    /**
     * With 64 extra slots and DROP_OLDEST, emit never suspends; slow subscribers lose the oldest
     * pending events.
     */
    private val eventChannel = MutableSharedFlow<Any>(
        replay = 0, // No replay for subscribers
        extraBufferCapacity = 64, // Buffer for pending events
        onBufferOverflow = BufferOverflow.DROP_OLDEST // Backpressure overflow policy
    )

    internal val eventBusFlow = eventChannel.asSharedFlow()

    fun publish(event: Any) {
        // Each event gets its own coroutine, so on a multithreaded dispatcher two publishes may
        // arrive in either order.
        CoroutineScope(coroutineDispatcher).launch {
            internalPublish(event)
        }
    }

    private suspend fun internalPublish(event: Any) {
        eventChannel.emit(event)
    }

    private var mapping: ConcurrentHashMap<Subscription<*>, Job> = ConcurrentHashMap()

    fun delayedPublish(event: Any, delayMillis: Long): Job = CoroutineScope(coroutineDispatcher).launch {
        delay(delayMillis)
        internalPublish(event)
    }

    /**
     * A newer call for the same subscription cancels the pending one, so only the last event
     * within the delay is published.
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
         * Collection starts asynchronously and nothing is replayed, so events published before
         * collecting begins are missed.
         */
        private val subscriptionJob: Job = CoroutineScope(coroutineDispatcher).launch {
            // Matching is by exact class, so subclasses of the subscribed type are not delivered;
            // the unchecked cast below relies on this filter.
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
