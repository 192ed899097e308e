/*
 * Defines an analytics service that is configured through init with a BaseInfo, can be
 * re-initialised, and sends plain events, timed events, crash reports and user locations.
 * isInitialized is a read-only JavaFX property that observers can watch. Handle is a fluent
 * builder for a single event: each setter returns the same handle so calls can chain, and send
 * ends the chain. AbstractHandle holds the builder state and records its creation time so that
 * duration() can measure the elapsed time. Subclasses must provide send.
 */
package ch.dorlavo.library.desktop.core.analytics

import ch.dorlavo.library.desktop.core.util.Disposable
import java.nio.file.Path
import java.time.Duration
import java.time.LocalDateTime
import javafx.beans.property.ReadOnlyBooleanProperty

interface Analytics : Disposable {
    data class BaseInfo(
        val serverUrl: String,
        val appKey: String,
        val checkSumSalt: String,
        val tempDir: Path
    )

    val isInitialized: ReadOnlyBooleanProperty

    fun init(baseInfo: BaseInfo): Boolean

    fun reInit()

    fun sendEvent(name: String, userId: String? = null, isView: Boolean = false)

    fun sendEvent(name: String, data: Map<String, Any>, userId: String? = null, isView: Boolean = false)

    fun sendEventWithTiming(name: String, duration: Duration, userId: String? = null, isView: Boolean = false)

    fun sendEventWithTiming(
        name: String,
        duration: Duration,
        data: Map<String, Any>,
        userId: String? = null,
        isView: Boolean = false
    )

    /**
     * name defaults to throwable.message, which is null for a throwable built without a message,
     * so name has to be nullable.
     */
    fun sendCrashReport(
        throwable: Throwable, fatal: Boolean = false, name: String? = throwable.message, notes: Array<String>? = null
    )

    fun sendUserLocation(latitude: Double, longitude: Double)

    interface Handle {
        fun name(name: String): Handle

        fun isView(isView: Boolean): Handle

        fun addData(key: String, value: Any?): Handle

        fun addData(dataMap: Map<String, Any>): Handle

        fun addData(op: (dataMap: MutableMap<String, Any?>) -> Unit): Handle

        fun duration(duration: Duration? = null): Handle

        fun send(withUserId: Boolean = true)

        fun getName(): String
        val timestamp: LocalDateTime
        fun isView(): Boolean
        val duration: Duration?
        val data: Map<String, Any?>
    }

    abstract class AbstractHandle : Handle {
        /**
         * Captured once at construction, it is both the reported timestamp and the start point for
         * an implicit duration.
         */
        private val mStart = LocalDateTime.now()
        private var mEnd: LocalDateTime? = null
        private var mDuration: Duration? = null
        /**
         * Calling getName before name(...) throws UninitializedPropertyAccessException.
         */
        private lateinit var mName: String
        private val mData: MutableMap<String, Any?> = mutableMapOf()

        private var isView = false

        override fun getName(): String {
            return mName
        }

        override val timestamp: LocalDateTime
            get() = mStart

        override fun isView(): Boolean {
            return isView
        }

        override val duration: Duration?
            get() = mDuration

        override fun name(name: String): Handle {
            mName = name
            return this
        }

        override fun isView(isView: Boolean): Handle {
            this.isView = isView
            return this
        }

        /**
         * A null value is stored as is, and an existing key is overwritten.
         */
        override fun addData(key: String, value: Any?): Handle {
            mData.put(key, value)
            return this
        }

        override fun addData(dataMap: Map<String, Any>): Handle {
            mData.putAll(dataMap)
            return this
        }

        /**
         * The lambda receives the live backing map, so it can add, change or remove entries
         * directly.
         */
        override fun addData(op: (dataMap: MutableMap<String, Any?>) -> Unit): Handle {
            op.invoke(mData)
            return this
        }

        // Without an explicit duration, the time elapsed since this handle was created is used
        override fun duration(duration: Duration?): Handle {
            // Example: a handle created at 10:00:00 and called here at 10:00:03 without an
            // argument gets 3 seconds. A later call recomputes the duration from the same start.
            mDuration = duration ?: Duration.between(mStart, LocalDateTime.now().also { mEnd = it })
            return this
        }

        /**
         * Returns the backing map itself, so later addData calls show through a reference read
         * earlier.
         */
        override val data: Map<String, Any?>
            get() = mData
    }
}
