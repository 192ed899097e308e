package ch.dorlavo.library.desktop.core.ui

import ch.dorlavo.library.desktop.core.fx.getProperties

import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.function.Consumer

import javafx.application.Platform
import javafx.beans.property.Property
import javafx.beans.value.ChangeListener
import javafx.event.Event
import javafx.event.EventHandler
import javafx.event.EventTarget
import javafx.scene.Node
import javafx.scene.input.MouseEvent
import javafx.scene.input.TouchEvent
import javafx.util.Duration

/**
 * Key in the target's properties map holding its registry: property to (id to listener).
 */
private const val listenerPropertyName = "custom.listener.mapping"

/**
 * Adds the listener to the property and records it under a fresh id, so it can later be removed by
 * id. The registry is created on first use.
 */
fun <T> EventTarget.addChangeListener(target: Property<T>, listener: ChangeListener<T>): UUID {
    target.addListener(listener)

    if (getProperties(this)[listenerPropertyName] == null)
        getProperties(this)[listenerPropertyName] = mutableMapOf<Property<*>, MutableMap<UUID, ChangeListener<*>>>()

    val uuid = UUID.randomUUID()

    @Suppress("UNCHECKED_CAST") val map =
        getProperties(this)[listenerPropertyName] as MutableMap<Property<*>, MutableMap<UUID, ChangeListener<*>>>

    map.getOrPut(target) { mutableMapOf() }[uuid] = listener

    return uuid
}

@Suppress("UNCHECKED_CAST")
fun <T> EventTarget.removeChangeListener(target: Property<T>, uuid: UUID): ChangeListener<T>? {
    if (getProperties(this)[listenerPropertyName] == null) {
        logger.warn("There is no custom listener mapping present to remove the listener from!")
        return null
    }

    val map =
        getProperties(this)[listenerPropertyName] as MutableMap<Property<*>, MutableMap<UUID, ChangeListener<*>>>

    // Also returns null when no listener was ever registered for this property, since map[target]
    // is then null.
    val listenerMap = map[target] as? MutableMap<UUID, ChangeListener<T>> ?: run {
        logger.warn("Couldn't cast the listener map to the given generic!")
        return null
    }

    if (!listenerMap.containsKey(uuid)) {
        logger.warn("The custom listener mapping doesn't contain the listener to remove!")
        return null
    }

    val listener: ChangeListener<T>? =
        listenerMap.entries.firstNotNullOfOrNull { (u, l) -> if (u == uuid) { listenerMap.remove(uuid); l } else null }
    listener?.also(target::removeListener)

    // Empty maps are dropped, so the properties entry disappears with the last listener and the
    // next add recreates it.
    if (listenerMap.isEmpty()) map.remove(target)
    if (map.isEmpty()) getProperties(this).remove(listenerPropertyName)

    return listener
}

fun <T> EventTarget.removeAllChangeListeners(target: Property<T>) {
    if (getProperties(this)[listenerPropertyName] == null) {
        logger.warn("There is no custom listener mapping present to remove the listener from!")
        return
    }

    @Suppress("UNCHECKED_CAST") val map =
        getProperties(this)[listenerPropertyName] as MutableMap<Property<*>, MutableMap<UUID, ChangeListener<*>>>

    @Suppress("UNCHECKED_CAST")
    val listenerMap = map[target] as? MutableMap<UUID, ChangeListener<T>> ?: run {
        logger.warn("Couldn't cast the listener map to the given generic!")
        return
    }

    // copy the keys, removeChangeListener modifies the map
    listenerMap.keys.toList().forEach { k -> removeChangeListener(target, k) }
}

/**
 * Always consumes the event, even when rejected. With the default 2, a single click runs
 * onAssertion and a double click does not. For touch, the count is the number of touch points.
 */
fun Event.assertClickCount(abortOnTooMuchClicks: Int = 2, onAssertion: () -> Unit): Boolean {
    val count: Int = when (this) {
        is MouseEvent -> clickCount
        is TouchEvent -> touchCount
        else -> 1
    }
    consume()
    if (count >= abortOnTooMuchClicks) return false

    onAssertion()
    return true
}

/**
 * Replaces any existing click and touch-released handlers. onLongPress also sets onTouchReleased,
 * so on one node the later call wins.
 */
fun Node.onClickOrTouch(abortOnTooMuchClicks: Int = 2, op: () -> Unit) {
    onMouseClicked =
        EventHandler<MouseEvent> { event -> event.assertClickCount(abortOnTooMuchClicks, op); }
    onTouchReleased = EventHandler<TouchEvent> { event -> event.assertClickCount(abortOnTooMuchClicks, op); }
}

// TODO: What if you click again (e.g. when you intended a longpress for dragging)?
// TODO: What if you use a context menu using longpress?
fun Node.onLongPress(delay: Duration = Duration.millis(500.0), onRelease: Boolean = false, op: () -> Unit) {
    // Null means no press is in progress. Release resets it, so a pending timer skips op.
    var start: Long? = null

    fun onPressed(e: Event) {
        start = System.currentTimeMillis()
        val pressedAt = start
        if (!onRelease) {
            // a cancelled timer can't schedule again, so each press gets its own
            val timer = Timer()
            // Runs on the Timer's own thread; start is read and op runs on the JavaFX application
            // thread, and only while the press that scheduled this timer is still held.
            val task = object : TimerTask() {
                override fun run() {
                    Platform.runLater { if (start == pressedAt) op() }
                    timer.cancel()
                    timer.purge()
                }
            }
            timer.schedule(task, delay.toMillis().toLong())
        }
    }

    fun onReleased(e: Event) {
        val pressedAt = start
        // Op runs only if the press lasted strictly longer than the delay. With a 500 ms delay, a
        // 520 ms press runs op and a press of exactly 500 ms does not.
        if (onRelease && pressedAt != null && (System.currentTimeMillis() - pressedAt - delay.toMillis().toLong()) > 0) op()
        start = null
    }

    onMousePressed = EventHandler<MouseEvent> { onPressed(it) }
    onMouseReleased = EventHandler<MouseEvent> { onReleased(it) }
    onTouchPressed = EventHandler<TouchEvent> { onPressed(it) }
    onTouchReleased = EventHandler<TouchEvent> { onReleased(it) }
}

/**
 * Simple observable handler routine for components showing a value of a given type [T].
 *
 * @param dirty signal that something happened -- to enable save button and such
 * @param dispatchValue send a new change with the received value
 * @param handle receive the new value
 */
fun <T> onValueSubscription(
    dirty: () -> Unit = {},
    dispatchValue: (T) -> Unit = {},
    handle: (T) -> Unit = {}
): Consumer<T?> = Consumer<T?> { value: T? ->
    if (value == null) return@Consumer
    // Null values are ignored. Otherwise handle runs, then dispatch, then dirty.
    handle(value)
    dispatchValue(value)
    dirty()
}

/**
 * Simple observable handler routine for components showing a value of type [String].
 *
 * @param dirty signal that something happened -- to enable save button and such
 * @param reset called when the value can't be parsed as an integer
 * @param empty called when the value is empty
 * @param handle receive the new value
 */
fun onStringToIntSubscription(
    dirty: () -> Unit = {},
    reset: () -> Unit = {},
    empty: () -> Unit = {},
    handle: (Int) -> Unit = {}
): Consumer<String?> = Consumer<String?> { value: String? ->
    if (value == null) return@Consumer
    // The empty string calls empty, not reset. Dirty is called only after a successful parse, and
    // "12a" calls reset.
    if (value.isEmpty()) empty()
    else {
        value.toIntOrNull()?.let { asInt ->
            handle(asInt)
            dirty()
        } ?: run {
            reset()
        }
    }
}

/**
 * Simple observable handler routine for components showing a value of type [String].
 *
 * @param dirty signal that something happened -- to enable save button and such
 * @param reset called when the value can't be parsed as a double
 * @param empty called when the value is empty
 * @param handle receive the new value
 */
fun onStringToDoubleSubscription(
    dirty: () -> Unit = {},
    reset: () -> Unit = {},
    empty: () -> Unit = {},
    handle: (Double) -> Unit = {}
): Consumer<String?> = Consumer<String?> { value: String? ->
    if (value == null) return@Consumer
    if (value.isEmpty()) empty()
    else {
        value.toDoubleOrNull()?.let { asDouble ->
            handle(asDouble)
            dirty()
        } ?: run {
            reset()
        }
    }
}
