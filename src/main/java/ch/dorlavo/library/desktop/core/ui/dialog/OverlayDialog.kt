package ch.dorlavo.library.desktop.core.ui.dialog

import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.applySize
import ch.dorlavo.library.desktop.core.ui.lightDropShadow
import ch.dorlavo.library.desktop.core.ui.mainDropShadow
import ch.dorlavo.library.desktop.core.ui.widgetDropShadow
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.doAsynchronously

import javafx.animation.FadeTransition
import javafx.animation.SequentialTransition
import javafx.animation.Transition
import javafx.animation.TranslateTransition
import javafx.application.Platform
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.event.EventHandler
import javafx.geometry.Bounds
import javafx.geometry.Pos
import javafx.scene.layout.Pane
import javafx.scene.layout.StackPane
import javafx.scene.paint.Color
import javafx.util.Duration

import org.apache.logging.log4j.Logger

/**
 * A simple, generic implementation of a model- and nonModal dialog using an overlay.
 * A model dialog will freeze the caller until the dialog is closed.
 * It also disables the current layout, so no interactions possible.
 *
 * A nonModal dialog will not freeze the caller and just put an overlay on the current
 * scene, so interactions are still possible (e.g. 'popup')
 *
 * @property container The [StackPane] to which the dialog will be added.
 * @property modal Whether the dialog is modal (default) or not.
 * @property animationDuration The duration of the animation (if an animation is used, given in millis). Default is 125 millis.
 * @property animation The animation to use when showing/hiding the dialog.
 * @property effectStrength The strength/type of the overlay effect used, may be either no effect ([EffectStrength.NONE]),
 *  some light effect ([EffectStrength.LIGHT]) or a more heavy duty effect ([EffectStrength.DEFAULT]).
 * @property onOverlayClick A custom action to execute, if the user clicked anywhere on the overlay.
 */
class OverlayDialog(
    private val container: StackPane,
    private val modal: Boolean = true,
    val animationDuration: Duration = Duration.millis(125.0),
    val animation: Animation = Animation.NONE,
    val effectStrength: EffectStrength = EffectStrength.DEFAULT,
    val onOverlayClick: (OverlayDialog) -> Unit = {},
) {

    enum class Animation {
        NONE,
        FADE,
        ROLL_IN
    }

    enum class EffectStrength {
        DEFAULT,
        LIGHT,
        NONE
    }

    enum class DropShadow {
        NONE,
        DEFAULT,
        LIGHT,
        WIDGET
    }

    enum class DialogEvent {
        SHOWN,
        HIDDEN
    }

    fun interface OnDialogEvent {
        fun onEvent(dialog: OverlayDialog, type: DialogEvent)
    }

    /**
     * The return value/result of this [OverlayDialog].
     */
    @Suppress("PropertyName")
    private var _result: Any? = null

    /**
     * The return value/result of this [OverlayDialog].
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getResult(): T? {
        // Because T is erased, this cast is not checked at run time and never yields null for a
        // non-null result. A mismatching type fails later at the caller's use site with a
        // ClassCastException.
        return (_result as? T)
    }

    /**
     * Sets the return value/result of this [OverlayDialog].
     */
    fun <T> setResult(result: T?) {
        _result = result
    }

    /**
     * Set a custom [OnDialogEvent] to this [OverlayDialog].
     */
    fun setDialogEventHandler(dialogEventHandler: OnDialogEvent) {
        this.dialogEventHandler = dialogEventHandler
    }

    /**
     * Reset the custom [OnDialogEvent], so the default does nothing.
     */
    fun resetDialogEventHandler() {
        this.dialogEventHandler = defaultDialogEventHandler
    }

    /**
     * If true (via [canPop]), this dialog will allow other dialogs to [pop]
     * this one.
     */
    fun canPop(canPop: Boolean) {
        this.canPop = canPop
    }

    /**
     * Mark this dialog that it is closed when [pop] is called.
     *
     * @param onPopResult is the closing result that will be used (if not overwritten)
     * when a different dialog uses [pop].
     */
    fun onPopResult(onPopResult: Any?) {
        this.onPopResult = onPopResult
    }

    // dialogInstances is shared by all dialogs and ordered by show, so the last entry is the most
    // recently shown dialog.
    companion object {

        /**
         * The logger for this class.
         */
        val logger: Logger by lazy { createLogger() }

        /**
         * Marker to mark the overlay pane.
         */
        const val OVERLAY_DIALOG_PROPERTY = "OverlayDialog.instance"

        /**
         * A flag indicating, if there are any [OverlayDialog]s currently open.
         */
        val areDialogOpen: Boolean
            get() = dialogInstances.isNotEmpty()

        /**
         * Checks, if a [OverlayDialog] with the given id is open.
         */
        fun isDialogWithIdOpen(id: String): Boolean {
            // lookup also matches the overlay pane itself, whose id is set from the id passed to
            // show, as well as any node inside the content with that id.
            return dialogInstances.firstOrNull { it.overlay.lookup("#$id") != null } != null
        }

        /**
         * Closes all [OverlayDialog]s that are open.
         *
         * If [ids] is given, only these will be closed. All other [OverlayDialog]s remain open.
         * If [exceptIds] is given, all other [OverlayDialog]s that are not in
         * this array will be closed.
         *
         * If both parameters are given, [ids] will be used, [exceptIds] is ignored.
         */
        fun closeAllDialogs(ids: Array<String> = emptyArray(), exceptIds: Array<String> = emptyArray()) {
            if (ids.isNotEmpty()) {
                ids.forEach {
                    // An id listed in both arrays is not closed.
                    if (!(it in exceptIds)) {
                        // filter returns a new list, so dialogs removing themselves during close
                        // do not disturb the iteration.
                        dialogInstances.filter { d -> d.overlay.lookup("#$it") != null }.forEach { d -> d.close<Any>() }
                    }
                }
            } else if (exceptIds.isNotEmpty()) {
                // Collects every dialog matching any excepted id, then closes all others.
                mutableSetOf<OverlayDialog>().also { u ->
                    exceptIds.forEach { id ->
                        dialogInstances.filter { d -> d.overlay.lookup("#$id") != null }.also {
                            u.addAll(it)
                        }
                    }
                    dialogInstances.filter { d -> d !in u }.forEach { d -> d.close<Any>() }
                }
            } else {
                // Copied first, because a close without animation removes the dialog from
                // dialogInstances during iteration.
                dialogInstances.toSet().forEach { it.close<Any>() }
            }
        }

        /**
         * Checks, if the given [dialog] or a [dialog] with the given id is open.
         */
        fun isDialogOpen(dialog: OverlayDialog? = null, id: String? = null): Boolean {
            return dialogInstances.any { it == dialog || it.overlay.lookup("#$id") != null }
        }

        /**
         * The default [OnDialogEvent] that does nothing.
         */
        private val defaultDialogEventHandler = OnDialogEvent { _, _ -> }

        /**
         * An internal array to keep track of the currently active [OverlayDialog]s.
         */
        private val dialogInstances = ArrayList<OverlayDialog>()

        /**
         * Pop takes the last active [OverlayDialog] and closes it.
         * This will use the result of the [OverlayDialog]'s [onPopResult] or, if not set,
         * uses the given [closeResult] as result, in case it was marked as allowing to be
         * popped. That flag is set via [canPop].
         *
         * Pop a dialog by providing the [dialog] to target instead of popping the last
         * active [OverlayDialog] (last pushed on stack basically).
         *
         * Pop a dialog by providing the [id] to target instead of popping
         * the last active [OverlayDialog].
         *
         * If not allowed to pop a dialog ([canPop] flag on dialog is **false**),
         * no dialog will be closed and false is returned.
         *
         * **Returns true if a dialog could be popped, false otherwise.**
         */
        fun pop(
            dialog: OverlayDialog? = null,
            id: String? = null,
            closeResult: Any? = null
        ): Boolean {
            val active = when {
                // A dialog that is not currently open cannot be popped.
                dialog != null -> dialogInstances.firstOrNull { it == dialog } ?: return false
                id != null -> dialogInstances.firstOrNull { it.overlay.lookup("#$id") != null } ?: return false
                else -> dialogInstances.lastOrNull() ?: return false
            }
            // canPop is false until enabled through canPop(true).
            if (!active.canPop) return false
            // A non-null onPopResult always wins over closeResult. A null one falls back to
            // closeResult.
            active.close { active.onPopResult ?: closeResult }
            return true
        }
    }

    /**
     * This dialog's "root", an overlay pane that'll be added to and removed from the given container.
     */
    private var overlay = StackPane()

    /**
     * A flag marking if the dialog is initialized - differs from [dialogInstances].
     */
    private var initialized = false

    /**
     * The lock to be used with [Platform.enterNestedEventLoop] & [Platform.exitNestedEventLoop].
     */
    private var lock: Any? = null

    /**
     * The [UIComponent] to dispose when the overlay dialog closes and if implements [Disposable].
     */
    private var providedUI: UIComponent<*, *>? = null

    /**
     * The content of this dialog - used for animations (fly-out).
     */
    var content: Pane? = null
        private set

    /**
     * A copy of the used alignment for animation purposes (fly-out).
     */
    private var alignment: Pos = Pos.CENTER

    /**
     * A flag to indicate, if the overlay dialog should take the whole overlay size.
     */
    private var maximized = false

    /**
     * Handler for the [OnDialogEvent]s emitted (shown, hidden).
     */
    private var dialogEventHandler = defaultDialogEventHandler

    /**
     * A flag which indicates, whether this dialog can be popped by others,
     * so other dialogs can call [pop] and this one will be closed.
     */
    private var canPop = false

    /**
     * The result used when this dialog is closed via [pop], instead of the result given to [pop].
     */
    private var onPopResult: Any? = null

    /**
     * Shows the [OverlayDialog] with the given [contentSupplier] providing the content/pane to add to the overlay.
     *
     * The [width] and [height] allow to explicitly set a preferred/minimum width and/or height.
     *
     * If maximized is true, explicit options like width or height are ignored. The [alignment] is still
     * applied.
     *
     * Returns the result of this dialog.
     */
    fun <T> show(
        width: FXSize? = null,
        height: FXSize? = null,
        dropShadow: DropShadow = if (!Theming.isDarkTheme) DropShadow.DEFAULT else DropShadow.LIGHT,
        dropShadowColor: Color? = null,
        alignment: Pos = Pos.CENTER,
        maximized: Boolean = false,
        id: String? = null,
        fitOverlayToContent: Boolean = false, // TODO does this work/makes sense? review it (and positioning here)
        overrideAnimation: Animation? = null,
        overrideAnimationDuration: Duration? = null,
        contentSupplier: (OverlayDialog) -> Pane
    ): T? {

        // initialize overlay - if not done already
        init(maximized, alignment, fitOverlayToContent, id)

        // Stored after init, because buildAnimation and the roll-in helpers read these fields
        // rather than the parameters.
        this.alignment = alignment
        this.maximized = maximized

        // this is the dialog's content
        val content = contentSupplier(this)
        // Marks the content root with a property that points to the content itself.
        content.properties[OVERLAY_DIALOG_PROPERTY] = content // mark this node as overlay-dialog content root

        // set explicit width/height options to the content pane
        content.applySize(width, height)

        // add a drop shadow - this also emphasizes the actual dialog content within the overlay (like a shadow would)
        when (dropShadow) {
            DropShadow.NONE -> {}
            DropShadow.DEFAULT -> if (dropShadowColor != null) {
                content.mainDropShadow(dropShadowColor)
            } else {
                content.mainDropShadow()
            }
            DropShadow.LIGHT -> if (dropShadowColor != null) {
                content.lightDropShadow(dropShadowColor)
            } else {
                content.lightDropShadow()
            }
            DropShadow.WIDGET -> if (dropShadowColor != null) {
                content.widgetDropShadow(dropShadowColor)
            } else {
                content.widgetDropShadow()
            }
        }

        StackPane.setAlignment(content, alignment)

        // a shortcut property
        this.content = content

        // stay in max width/height when maximized
        if (maximized) {
            // Only valid together with the container bindings made in init for maximized dialogs.
            // It is skipped when not maximized, so explicit sizes stay in effect.
            content.minWidthProperty().bind(overlay.minWidthProperty())
            content.maxWidthProperty().bind(overlay.maxWidthProperty())
            content.minHeightProperty().bind(overlay.minHeightProperty())
            content.maxHeightProperty().bind(overlay.maxHeightProperty())
        }

        overlay.children.add(content)

        // make sure the overlay is visible, pane on top & clickable
        overlay.opacity = 1.0
        // Raises the overlay above the other children of the container so it receives input.
        overlay.toFront()

        // bind width & height from overlay to content, if content should have same
        // width & height as overlay and not be bound to the container
        if (!maximized && fitOverlayToContent) {
            // Used only when not maximized, since the overlay would otherwise already be bound to
            // the container size.
            overlay.minWidthProperty().bind(content.minWidthProperty())
            overlay.maxWidthProperty().bind(content.maxWidthProperty())
            overlay.minHeightProperty().bind(content.minHeightProperty())
            overlay.maxHeightProperty().bind(content.maxHeightProperty())
        }

        // add to dialog instances array for reference
        dialogInstances.add(this)

        // Without animation SHOWN fires immediately. Otherwise it fires only after the show
        // animation finishes.
        if ((overrideAnimation ?: animation) == Animation.NONE) {

            triggerDialogEvent(content)

        } else {

            buildAnimation(show = true, overrideAnimation, overrideAnimationDuration) {
                triggerDialogEvent(content)
            }

        }

        // if entering the nested event loop fails, retry once asynchronously after a short delay
        if (modal && !enterNestedEventLoop()) {
            // On failure show does not block. It returns the current result right away, and a
            // second entry is attempted after the 100 ms sleep. That attempt logs failures at
            // warning level.
            doAsynchronously<Unit>(finishOnUI = {
                if (enterNestedEventLoop(doLog = true, attempt = 1)) {
                    logger.trace("Attempt No. 1 to enter the nested event loop and create a model dialog was successful.")
                }
            }, doAsync = {
                Thread.sleep(100L)
            })
        }

        // returns the current result (for modal dialogs, the one passed on exiting the nested event loop)
        return getResult()
    }

    /**
     * Builds a dialog using the given [ui] inside the overlay.
     * The [ui] should provide a loaded/root node with a UI, so a "view".
     *
     * Shows the [OverlayDialog] with the given [ui] adding its root node to the overlay.
     */
    fun <T> show(
        width: FXSize? = null,
        height: FXSize? = null,
        dropShadow: DropShadow = DropShadow.DEFAULT,
        dropShadowColor: Color? = null,
        alignment: Pos = Pos.CENTER,
        maximized: Boolean = false,
        id: String? = null,
        fitOverlayToContent: Boolean = false, // TODO does this work/makes sense? review it (and positioning here)
        overrideAnimation: Animation? = null,
        overrideAnimationDuration: Duration? = null,
        ui: UIComponent<*, *>
    ): T? {
        // Unlike the other overload, the drop shadow default here is always DEFAULT, regardless of
        // the theme.
        return show(width, height, dropShadow, dropShadowColor, alignment, maximized, id,
            fitOverlayToContent,
            overrideAnimation, overrideAnimationDuration) {
            // Recorded only once the content is built, so close disposes it if it is Disposable.
            providedUI = ui
            ui.initAndBuild()
        }
    }

    /**
     * Closes this [OverlayDialog] and optionally uses the given [resultSupplier] to result the new result.
     * Optionally the [overrideAnimation] & [overrideAnimationDuration] can be set, which are applied to the closing.
     */
    fun <T> close(
        overrideAnimation: Animation? = null,
        overrideAnimationDuration: Duration? = null,
        resultSupplier: (() -> T)? = null
    ) {
        val anim = overrideAnimation ?: animation
        // With an animation the dialog stays registered and visible until the hide animation
        // finishes.
        if (anim == Animation.NONE) {
            internalClose(resultSupplier)
        } else {
            buildAnimation(show = false, overrideAnimation, overrideAnimationDuration) {
                internalClose(resultSupplier)
            }
        }
    }

    /**
     * Enters a nested event loop with a simple, generated lock.
     * If [doLog] is true, a failure is logged as warning (with the stack trace at debug level),
     * otherwise at trace level.
     * Returns if the nested event loop was successfully entered.
     */
    private fun enterNestedEventLoop(doLog: Boolean = false, attempt: Int? = null): Boolean {
        return try {
            if (attempt != null) {
                logger.trace("Attempt No. $attempt to enter the nested event loop and create a model dialog.")
            }
            // A fresh lock per entry. internalClose must pass this exact object to
            // exitNestedEventLoop to release the loop.
            lock = "overlay-dialog-lock-${System.currentTimeMillis()}"
            // Blocks here until exitNestedEventLoop is called with this same lock object. Its
            // argument becomes the return value, which is stored as the result. It throws if not
            // on the FX application thread or while an animation or layout pass is being
            // processed.
            _result = Platform.enterNestedEventLoop(lock)
            true
        } catch (e: Exception) {
            // Cleared so internalClose sees that no loop was entered and only logs, instead of
            // trying to exit a loop that does not exist.
            lock = null
            if (doLog) {
                logger.warn(e.message ?: "")
                logger.debug(e.message ?: "", e)
            } else {
                logger.trace(e.message ?: "")
            }
            false
        }
    }

    /**
     * The internal closing of the [OverlayDialog].
     *
     * Uses the optionally given [resultSupplier] to change the result.
     */
    private fun <T> internalClose(resultSupplier: (() -> T)?) {

        // Runs before the nested loop is exited, so the supplied value is what a modal show
        // returns.
        resultSupplier?.apply { _result = this() }

        overlay.children.clear()
        overlay.opacity = 0.0
        overlay.toBack()

        container.children.remove(overlay)

        // release nested event loop lock (if set) in order to return result
        if (modal) {
            if (lock == null) {
                logger.warn("Couldn't exit nested event loop for modal dialog! Lock was null!")
            } else {
                try {
                    // Passing the result here makes the blocked enterNestedEventLoop in show
                    // return it. The lock is cleared only on success.
                    Platform.exitNestedEventLoop(lock, _result)
                    lock = null
                } catch (e: Exception) {
                    logger.warn(e.message ?: "")
                    logger.debug(e.message ?: "", e)
                }
            }
        }

        // Reset so the next show builds a new overlay pane through init instead of reusing this
        // one.
        initialized = false
        dialogInstances.remove(this)

        (providedUI as? Disposable)?.dispose()
        providedUI = null

        content = null
        alignment = Pos.CENTER

        maximized = false

        // Fired last, after the result is set and all per-show state is reset.
        dialogEventHandler.onEvent(this@OverlayDialog, DialogEvent.HIDDEN)
    }

    /**
     * Initializes the overlay pane. Ensures that the overlay pane is really just "initialized" once.
     */
    private fun init(
        maximized: Boolean = false,
        alignment: Pos = Pos.CENTER,
        fitOverlayToContent: Boolean = false,
        id: String? = null
    ) {

        // Runs once per show/close cycle. internalClose sets initialized back to false, so each
        // new show gets a new pane.
        if (initialized) return

        StackPane.setAlignment(overlay, Pos.CENTER)

        // the dialog root / overlay itself, uses the style class "overlay"
        val pane = StackPane()
        if (id != null) pane.id = id
        if (EffectStrength.NONE != effectStrength) {
            val sOverlay = "overlay"
            val sStack = "stacked"
            pane.styleClass += sOverlay
            // if already used, then mark overlay as "stacked"
            if (!container.lookupAll(".$sOverlay").isNullOrEmpty()) {
                pane.styleClass += sStack
            }
            // only apply if not already applied
            if (EffectStrength.LIGHT == effectStrength) {
                // LIGHT always carries "stacked". The contains check avoids adding the class twice
                // when the stacked branch already did.
                if (!pane.styleClass.contains(sStack)) pane.styleClass += sStack
            }
        }
        pane.alignment = Pos.CENTER
        // Stays invisible until show sets full opacity or the show animation fades it in.
        pane.opacity = 0.0

        // Mouse events bubble up from the content, so clicks inside the dialog content also reach
        // this handler unless the content consumes them.
        pane.onMouseClicked = EventHandler { onOverlayClick(this) }
        pane.onTouchReleased = EventHandler { onOverlayClick(this) }

        overlay = pane

        if (!container.children.contains(overlay)) {
            container.children += overlay
        }

        // apply initial min and max size depending on whether the dialog is maximized or not
        // and only fit to content's size if not marked as maximized
        if (maximized) {
            // When maximized, the overlay tracks the container size exactly. show later binds the
            // content to these same properties.
            overlay.minWidthProperty().bind(container.widthProperty())
            overlay.maxWidthProperty().bind(container.widthProperty())
            overlay.minHeightProperty().bind(container.heightProperty())
            overlay.maxHeightProperty().bind(container.heightProperty())
        } else {
            overlay.minWidthProperty().unbind()
            overlay.maxWidthProperty().unbind()
            overlay.minHeightProperty().unbind()
            overlay.maxHeightProperty().unbind()
        }

        // TODO review this - does this make any sense?
        if (!maximized && fitOverlayToContent) {
            StackPane.setAlignment(overlay, alignment)
        }

        // Kept behind other children until show calls toFront.
        overlay.toBack()

        initialized = true

    }

    /**
     * Handles the animation if applicable.
     */
    private fun buildAnimation(show: Boolean, overrideAnimation: Animation? = null, overrideAnimationDuration: Duration? = null, onFinish: () -> Unit = {}) {

        val anim = overrideAnimation ?: animation

        if (anim == Animation.NONE) {

            onFinish()

        } else {

            // depending on the animation - perform it - Animation.NONE does not perform anything
            // so the overlay stays there
            val effectiveAnimation = if (anim == Animation.ROLL_IN && (alignment == Pos.BASELINE_CENTER || alignment == Pos.CENTER || maximized)) {
                Animation.FADE
            } else anim

            when (effectiveAnimation) {

                Animation.NONE -> onFinish()

                Animation.FADE -> buildFadeAnimation(show, overrideAnimationDuration, onFinish)

                Animation.ROLL_IN -> buildRollInAnimation(show, overrideAnimationDuration, onFinish)

            }

        }

    }

    /**
     * Builds the fade (in/out) animation.
     */
    private fun buildFadeAnimation(show: Boolean, overrideAnimationDuration: Duration? = null, onFinish: () -> Unit) {

        // Sets the start opacity before playing so no frame is drawn at the previous value.
        overlay.opacity = if (show) 0.0 else 1.0

        val transition = FadeTransition(overrideAnimationDuration ?: animationDuration, overlay)
        transition.cycleCount = 1

        transition.fromValue = if (show) { 0.0 } else { 1.0 }
        transition.toValue = if (show) { 1.0 } else { 0.0 }

        transition.onFinished = EventHandler {

            // Forces the final opacity once the transition ends.
            overlay.opacity = if (show) { 1.0 } else { 0.0 }

            onFinish()

        }

        transition.playFromStart()

    }

    /**
     * Builds the roll-in (slide-in) animation.
     */
    private fun buildRollInAnimation(show: Boolean, overrideAnimationDuration: Duration? = null, onFinish: () -> Unit) {

        // without content there is nothing to animate
        val pane = content ?: return

        val bounds = pane.layoutBounds

        // depending if we know about the size of the pane or not,
        // we can animate immediately or have to wait for the size of the pane changing
        if (bounds.width > 0 && bounds.height > 0) {

            animateRollIn(show, overrideAnimationDuration, onFinish)

        } else {

            content?.layoutBoundsProperty()?.addListener(object : ChangeListener<Bounds> {

                override fun changed(
                    observable: ObservableValue<out Bounds>?,
                    oldBounds: Bounds?,
                    newBounds: Bounds?
                ) {
                    if (newBounds != null) {
                        // Zero-sized intermediate bounds are ignored. Neither the animation nor
                        // onFinish runs until both width and height are positive.
                        if (newBounds.width <= 0 || newBounds.height <= 0) {
                            return
                        }
                        animateRollIn(show, overrideAnimationDuration, onFinish)
                        // Removes itself after the first run, so later resizes do not replay the
                        // animation.
                        content?.layoutBoundsProperty()?.removeListener(this)
                    }
                }

            })

        }

    }

    /**
     * Computes the from/to translation values of the roll-in animation depending on the alignment.
     */
    private fun buildRollInAnimationFromTo(show: Boolean): Pair<Double, Double> {
        return when (alignment) {

            Pos.TOP_LEFT,
            Pos.TOP_CENTER,
            Pos.TOP_RIGHT -> {
                // Slides vertically from above. For example, with content height 200, showing goes
                // from -200 to 0 and hiding from 0 to -200.
                val from = if (show) { - (content?.height ?: 0.0) } else { 0.0 }
                val to = if (show) { 0.0 } else { - (content?.height ?: 0.0) }
                from to to
            }

            Pos.CENTER_LEFT,
            Pos.BASELINE_LEFT -> {
                val from = if (show) { - (content?.width ?: 0.0) } else { 0.0 }
                val to = if (show) { 0.0 } else { - (content?.width  ?: 0.0) }
                from to to
            }

            Pos.CENTER_RIGHT,
            Pos.BASELINE_RIGHT -> {
                // Starts beyond the right edge. For example, with overlay width 800 and content
                // width 300, showing translates X from 1100 to 0.
                val from = if (show) { overlay.width + (content?.width ?: 0.0) } else { 0.0 }
                val to = if (show) { 0.0 } else { overlay.width + (content?.width  ?: 0.0) }
                from to to
            }

            Pos.BOTTOM_LEFT,
            Pos.BOTTOM_CENTER,
            Pos.BOTTOM_RIGHT -> {
                // Same idea as the right side but on Y, starting below the bottom edge by overlay
                // height plus content height.
                val from = if (show) { overlay.height + (content?.height ?: 0.0) } else { 0.0 }
                val to = if (show) { 0.0 } else { overlay.height + (content?.height  ?: 0.0) }
                from to to
            }

            else -> 0.0 to 0.0

        }
    }

    /**
     * Used for [Animation.ROLL_IN] to set the content initially before the animation happens.
     */
    private fun buildRollInAnimationContentSetup(value: Double) {
        // Top and bottom alignments move on Y, left and right on X. This must match
        // buildRollInAnimationFromTo and the transition setup.
        when (alignment) {
            Pos.TOP_LEFT,
            Pos.TOP_CENTER,
            Pos.TOP_RIGHT,
            Pos.BOTTOM_LEFT,
            Pos.BOTTOM_CENTER,
            Pos.BOTTOM_RIGHT -> {
                content?.translateY = value
            }

            Pos.CENTER_LEFT,
            Pos.BASELINE_LEFT,
            Pos.CENTER_RIGHT,
            Pos.BASELINE_RIGHT -> {
                content?.translateX = value
            }

            else -> {}
        }
    }

    /**
     * Used for [Animation.ROLL_IN] to set the transition on the content for the animation.
     */
    private fun buildRollInAnimationTransitionSetup(transition: TranslateTransition, fromTo: Pair<Double, Double>) {
        when (alignment) {
            Pos.TOP_LEFT,
            Pos.TOP_CENTER,
            Pos.TOP_RIGHT,
            Pos.BOTTOM_LEFT,
            Pos.BOTTOM_CENTER,
            Pos.BOTTOM_RIGHT -> {
                transition.fromY = fromTo.first
                transition.toY = fromTo.second
            }

            Pos.CENTER_LEFT,
            Pos.BASELINE_LEFT,
            Pos.CENTER_RIGHT,
            Pos.BASELINE_RIGHT -> {
                transition.fromX = fromTo.first
                transition.toX = fromTo.second
            }

            else -> {}
        }
    }

    // Focus is requested before SHOWN, so the handler already sees the content focused.
    private fun triggerDialogEvent(content: Pane) {
        // the content should gain focus
        content.requestFocus()
        dialogEventHandler.onEvent(this@OverlayDialog, DialogEvent.SHOWN)
    }

    /**
     * Animates the "roll in" animation.
     *
     * The [onFinish] is executed once the animation has finished.
     */
    private fun animateRollIn(show: Boolean,
                              overrideAnimationDuration: Duration? = null,
                              onFinish: () -> Unit) {
        val fromTo = buildRollInAnimationFromTo(show)
        // Sets the start opacity and the offset before playing, so the content does not flash at
        // its final position.
        overlay.opacity = if (show) 0.0 else 1.0
        buildRollInAnimationContentSetup(fromTo.first)
        val fade = FadeTransition(overrideAnimationDuration ?: animationDuration, overlay)
        fade.fromValue = if (show) 0.0 else 1.0
        fade.toValue = if (show) 1.0 else 0.0
        val translate = TranslateTransition(overrideAnimationDuration ?: animationDuration, content)
        buildRollInAnimationTransitionSetup(translate, fromTo)
        // Showing fades the overlay in first, then slides the content. Hiding reverses this. Each
        // step takes the full duration, so the default 125 ms gives 250 ms in total.
        val transitions = buildList<Transition> {
            if (show) {
                add(fade)
                add(translate)
            } else {
                add(translate)
                add(fade)
            }
        }
        val transition = SequentialTransition(*transitions.toTypedArray())
        transition.cycleCount = 1
        transition.onFinished = EventHandler {
            overlay.opacity = if (show) { 1.0 } else { 0.0 }
            // Leaves the content at its end offset: 0 after showing, off-screen after hiding.
            buildRollInAnimationContentSetup(fromTo.second)
            onFinish()
        }
        transition.playFromStart()
    }

}
