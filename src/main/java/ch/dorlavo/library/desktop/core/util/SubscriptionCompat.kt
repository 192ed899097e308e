/*
 * Wraps JavaFX listener registration in Subscription objects. Each overload builds a listener
 * around the given lambda, adds it, and returns a Subscription whose action removes that same
 * listener. The overloads differ by lambda shape: new value, old and new value, invalidation, a
 * raw list change, or the added and removed lists for each change step.
 */
package ch.dorlavo.library.desktop.core.util

import javafx.beans.InvalidationListener
import javafx.beans.Observable
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.collections.ListChangeListener
import javafx.collections.ObservableList

/**
 * Kotlin picks this overload for a one-argument lambda and the next one for a two-argument lambda.
 */
infix fun <T> ObservableValue<T>.subscribeCompat(valueSub: (T) -> Unit): Subscription {
  val listener: ChangeListener<T> = ChangeListener { _, _, current -> valueSub(current) }
  // The current value is delivered once before the listener is added, so the subscriber starts
  // from the present state.
  valueSub(this.value)
  addListener(listener)
  return Subscription { removeListener(listener) }
}

/**
 * Unlike the single-argument form, there is no initial call. It fires only on changes.
 */
infix fun <T> ObservableValue<T>.subscribeCompat(changeSub: (T, T) -> Unit): Subscription {
  val listener: ChangeListener<T> = ChangeListener { _, old, current -> changeSub(old, current) }
  addListener(listener)
  return Subscription { removeListener(listener) }
}

infix fun Observable.subscribeCompat(invalidationSub: () -> Unit): Subscription {
  val listener = InvalidationListener { invalidationSub() }
  addListener(listener)
  return Subscription { removeListener(listener) }
}

infix fun <T> ObservableList<T>.subscribeCompat(valueSub: (ListChangeListener.Change<out T>) -> Unit): Subscription {
  val listener = ListChangeListener { change: ListChangeListener.Change<out T> ->
    valueSub(change)
  }
  addListener(listener)
  return Subscription { removeListener(listener) }
}

infix fun <T> ObservableList<T>.subscribeCompat(changeSub: (List<T>, List<T>) -> Unit): Subscription {
  return subscribeCompat { change: ListChangeListener.Change<out T> ->
    while(change.next()) {
      val addedList = change.addedSubList
      val removedList = change.removed
      changeSub(addedList ?: emptyList(), removedList ?: emptyList())
    }
  }
}
