/*
 * A handle whose unsubscribe releases something; combine and and merge handles into one that calls
 * each in order.
 */
package ch.dorlavo.library.desktop.core.util

fun interface Subscription {
  companion object {
    fun combine(vararg subscriptions: Subscription): Subscription {
      val copy = listOf(*subscriptions)
      return Subscription { copy.forEach { it.unsubscribe() } }
    }
  }

  fun unsubscribe()

  infix fun and(other: Subscription): Subscription {
    return Subscription {
      unsubscribe()
      other.unsubscribe()
    }
  }
}
