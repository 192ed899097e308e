package ch.dorlavo.library.desktop.core.event

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

/**
 * runBlocking blocks the main thread until the block and its child coroutines finish.
 */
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

	delay(100)

	// Test 3: Publish an event
	dispatcher.publish("Hello, World!")

	// Test 4: Unsubscribe
	strSubscription.unsubscribe()

	// Test 5: Publish again to show unsubscribed listener doesn't receive
	dispatcher.publish("Hello, World!")
	dispatcher.delayedPublish(1234, 3000)
	dispatcher.delayedPublish(anySubscription, 12345, 1000)
	delay(500)
	dispatcher.delayedPublish(anySubscription, 123456, 1000)
	// runBlocking returns when this block ends, so this wait keeps main alive for pending delayed
	// publishes.
	delay(5000)
	strSubscription.unsubscribe()
	anySubscription.unsubscribe()
}
