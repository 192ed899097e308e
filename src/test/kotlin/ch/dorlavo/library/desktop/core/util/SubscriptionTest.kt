/*
 * Checks subscribeCompat on properties, plain observables and observable lists, and the combining
 * of Subscription objects. Each form returns a Subscription whose unsubscribe stops any further
 * calls. combine and the infix and join several subscriptions, so one unsubscribe ends all of them
 * in the order given.
 */
package ch.dorlavo.library.desktop.core.util

import javafx.beans.Observable
import javafx.beans.property.SimpleStringProperty
import javafx.collections.FXCollections
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SubscriptionTest {
    @Test
    fun subscribeCompatDeliversTheCurrentValueThenChangesUntilUnsubscribed() {
        val prop = SimpleStringProperty("a")
        val seen = mutableListOf<String?>()
        // The value form calls the lambda once with the current value at subscribe time and then
        // again on every change.
        val sub = prop subscribeCompat { v: String? -> seen += v }
        prop.set("b")
        sub.unsubscribe()
        prop.set("c")
        assertEquals(listOf("a", "b"), seen)
    }

    @Test
    fun changeInvalidationAndListFormsFireOnlyOnChanges() {
        val prop = SimpleStringProperty("a")
        val obs: Observable = prop
        val list = FXCollections.observableArrayList("x")
        val log = mutableListOf<String>()
        val all = Subscription.combine(
            prop subscribeCompat { o: String?, n: String? -> log += "$o>$n" },
            obs subscribeCompat { log += "invalid" },
            list subscribeCompat { added: List<String>, removed: List<String> -> log += "+$added-$removed" }
        )
        // JavaFX fires invalidation listeners before change listeners, so "invalid" is logged
        // first even though it was registered second.
        prop.set("b")
        // setAll replaces x with y, which arrives as one change with y added and x removed.
        list.setAll("y")
        all.unsubscribe()
        prop.set("c")
        list.add("z")
        // Nothing is logged after unsubscribe; the change form receives both the old and the new
        // value.
        assertEquals(listOf("invalid", "a>b", "+[y]-[x]"), log)
    }

    @Test
    fun combinedSubscriptionsUnsubscribeInOrder() {
        val log = mutableListOf<Int>()
        // combine and the infix and each run their parts in the order given.
        Subscription.combine(Subscription { log += 1 }, Subscription { log += 2 }).unsubscribe()
        (Subscription { log += 3 } and Subscription { log += 4 }).unsubscribe()
        assertEquals(listOf(1, 2, 3, 4), log)
    }
}
