/*
 * Paints a JavaFX region with a base color and soft radial-gradient blobs on a canvas that is
 * bound to the region's size. In DYNAMIC mode an AnimationTimer advances a shared time value,
 * limited to targetFPS, and redraws so the blobs drift along sine paths. In STATIC mode a frame is
 * painted only on construction, setter calls, a switch to STATIC and size changes. Blob parameters
 * come from a fixed-seed generator, so the same color count and blob count give the same layout.
 * The Themes presets build ready-made instances, and the extension functions place one in a
 * builder scene, either alone or stretched behind an anchor pane's content.
 */
package ch.dorlavo.library.desktop.core.ui.components

import ch.dorlavo.library.desktop.core.fx.anchorpane
import ch.dorlavo.library.desktop.core.fx.opcr
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.util.Disposable
import javafx.animation.AnimationTimer
import javafx.event.EventTarget
import javafx.scene.canvas.Canvas
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.Region
import javafx.scene.paint.Color
import javafx.scene.paint.CycleMethod
import javafx.scene.paint.RadialGradient
import javafx.scene.paint.Stop
import javafx.scene.shape.ArcTo
import javafx.scene.shape.ClosePath
import javafx.scene.shape.FillRule
import javafx.scene.shape.LineTo
import javafx.scene.shape.MoveTo
import javafx.scene.shape.Path
import kotlin.math.sin
import kotlin.random.Random

/**
 * colors, blobCount and mode change only through their setters, which rebuild the blobs or
 * repaint. While blobCount is positive, colors needs at least two entries, because createBlobs
 * takes the blob index modulo colors.size - 1.
 */
class FluidBackground(
    private var colors: List<Color> = listOf(Color.BLUE, Color.LIGHTBLUE),
    var speed: Double = 1.0,
    private var blobCount: Int = 1,
    private var mode: Mode = Mode.DYNAMIC,
    var targetFPS: Double = 60.0
) : Region(), Disposable {

    /**
     * Only Themes.build sets this, so it stays null for instances made from explicit values, and
     * the setters never clear it.
     */
    var theme: Themes? = null
        private set

    enum class Mode {
        STATIC,
        DYNAMIC
    }

    /**
     * In each preset the first color becomes the base fill and the rest become blob colors, paired
     * with a speed, blob count, mode and the light or dark app theme it suits.
     */
    enum class Themes(val colors: List<Color>,
                      val speed: Double = 1.0,
                      val blobCount: Int = 1,
                      val mode: Mode = Mode.DYNAMIC,
                      val theme: Theming.Theme = Theming.Theme.LIGHT
    ) {
        LIGHT(listOf(Color.WHITE, Color.LIGHTBLUE, Color.web("#E3F2FD")), 0.75, 3, mode = Mode.DYNAMIC, theme = Theming.Theme.LIGHT),
        MORNING_MIST(listOf(Color.web("#FDFCFB"), Color.web("#E2D1F9"), Color.web("#C7F9CC"), Color.web("#D8E2DC")), 0.5, 5, Mode.DYNAMIC, theme = Theming.Theme.LIGHT),
        SOFT_SUNRISE(listOf(Color.web("#FFF5E1"), Color.web("#FFD1DC"), Color.web("#FFECB3"), Color.web("#E1F5FE")), 0.6, 4, Mode.DYNAMIC, theme = Theming.Theme.LIGHT),
        OCEAN_BREEZE(listOf(Color.web("#F0F4F8"), Color.web("#B2EBF2"), Color.web("#E0F2F1"), Color.web("#BBDEFB")), 0.4, 6, Mode.DYNAMIC, theme = Theming.Theme.LIGHT),
        TROPICAL_CITRUS(listOf(Color.web("#FFF9E3"), Color.web("#FFB74D"), Color.web("#DCE775"), Color.web("#FFF176")), 0.7, 5, Mode.DYNAMIC, theme = Theming.Theme.LIGHT),
        BERRY_BLAST(listOf(Color.web("#FFF0F5"), Color.web("#F06292"), Color.web("#BA68C8"), Color.web("#FF80AB")), 0.6, 6, Mode.DYNAMIC, theme = Theming.Theme.LIGHT),
        SUMMER_MEADOW(listOf(Color.web("#F1F8E9"), Color.web("#4DB6AC"), Color.web("#81C784"), Color.web("#26C6DA")), 0.5, 5, Mode.DYNAMIC, theme = Theming.Theme.LIGHT),


        DARK(listOf(Color.web("#1A237E"), Color.web("#0D47A1"), Color.BLUE), 0.75, 3, Mode.DYNAMIC, theme = Theming.Theme.DARK),
        VIBRANT_TECH(listOf(Color.web("#0F0C29"), Color.web("#302B63"), Color.web("#24243E"), Color.web("#00D2FF")), 0.8, 6, Mode.DYNAMIC, theme = Theming.Theme.DARK),
        AURORA(listOf(Color.web("#000000"), Color.web("#004d40"), Color.web("#7b1fa2"), Color.web("#1de9b6")), 1.0, 8, Mode.DYNAMIC, theme = Theming.Theme.DARK),
        SUNSET(listOf(Color.web("#2D0B00"), Color.web("#990000"), Color.web("#FF4E50"), Color.web("#F9D423")), 0.6, 4, Mode.DYNAMIC, theme = Theming.Theme.DARK),
        DEEP_SEA(listOf(Color.web("#001219"), Color.web("#005F73"), Color.web("#0A9396"), Color.web("#00212E")), 0.4, 6, Mode.DYNAMIC, theme = Theming.Theme.DARK),
        VOLCANO(listOf(Color.web("#1A0A0A"), Color.web("#641212"), Color.web("#9E2A2B"), Color.web("#3E0909")), 0.5, 4, Mode.DYNAMIC, theme = Theming.Theme.DARK),
        MIDNIGHT_NEON(listOf(Color.web("#050505"), Color.web("#E91E63"), Color.web("#00E676"), Color.web("#651FFF")), 0.8, 4, Mode.DYNAMIC, theme = Theming.Theme.DARK),

        DORLAVO_BRANDING_COLORS(listOf(Theming.colorHeaderBarDark, Theming.colorSoftware, Theming.colorSpeed, Theming.colorPerformance, Theming.colorSecurity), 0.8, 6, Mode.DYNAMIC, theme = Theming.Theme.DARK),
        ;

        /**
         * Each call creates a new instance from the preset's values; only the frame rate comes
         * from the caller.
         */
        fun build(fps: Double = 60.0) : FluidBackground {
            val b = FluidBackground(
                colors = colors,
                speed = speed,
                blobCount = blobCount,
                mode = mode,
                targetFPS = fps
            )
            // The private setter is reachable here because the enum is nested inside the class.
            b.theme = this
            return b
        }
    }

    /**
     * Phases are radians in [0, 2π), speeds in [0.5, 1.0) scale the shared time, and sizeFactor in
     * [0.8, 1.2) scales the radius.
     */
    private data class Blob(val colorIndex: Int, val phaseX: Double, val phaseY: Double, val speedX: Double, val speedY: Double, val sizeFactor: Double)

    private val canvas = Canvas()
    /**
     * This is the animation clock. The timer advances it by elapsed seconds times 0.3 times speed,
     * and draw reads it.
     */
    private var time = 0.0
    /**
     * This holds the nanosecond timestamp of the last drawn frame, where 0 means no frame has been
     * drawn since the timer started or stopped.
     */
    private var lastUpdate = 0L
    private var blobs = createBlobs()

    private fun createBlobs(): List<Blob> {
        // A fixed seed gives the same phases, speeds and sizes on every rebuild, so setColors
        // recolors the blobs without moving them.
        val random = Random(42)
        // colorIndex cycles through 1 to size - 1 and skips the base color at index 0; with 4
        // colors, 5 blobs get indices 1, 2, 3, 1, 2.
        return List(blobCount) { i ->
            Blob(
                colorIndex = (i % (colors.size - 1)) + 1,
                phaseX = random.nextDouble() * 2 * Math.PI,
                phaseY = random.nextDouble() * 2 * Math.PI,
                speedX = 0.5 + random.nextDouble() * 0.5,
                speedY = 0.5 + random.nextDouble() * 0.5,
                sizeFactor = 0.8 + random.nextDouble() * 0.4
            )
        }
    }

    /**
     * The blobs are rebuilt so that colorIndex fits the new list size. DYNAMIC mode shows the
     * change on the next frame, while STATIC mode repaints at once.
     */
    fun setColors(newColors: List<Color>) {
        this.colors = newColors
        this.blobs = createBlobs()
        if (mode == Mode.STATIC) {
            draw()
        }
    }

    /**
     * A count below 1 is ignored and the current blobs are kept.
     */
    fun setBlobCount(newCount: Int) {
        if (newCount < 1) return
        this.blobCount = newCount
        this.blobs = createBlobs()
        if (mode == Mode.STATIC) {
            draw()
        }
    }

    /**
     * Switching to STATIC freezes the picture at the current time. Because stopping clears
     * lastUpdate, a later switch back to DYNAMIC resumes without a time jump.
     */
    fun setMode(newMode: Mode) {
        this.mode = newMode
        if (mode == Mode.DYNAMIC) {
            timer.start()
        } else {
            timer.stop()
            draw()
        }
    }

    fun stop() = timer.stop()
    /**
     * A STATIC background stays still even if start is called.
     */
    fun start() { if (mode == Mode.DYNAMIC) timer.start() }

    /**
     * Each corner radius is in pixels, and 0 gives a square corner. Listeners on width and height
     * rebuild the path whenever the region resizes.
     */
    fun applyRoundedClip(topLeft: Double = 0.0, topRight: Double = 0.0,
                         bottomRight: Double = 0.0, bottomLeft: Double = 0.0) {
        // We use a Path instead of a Rectangle to support individual corner arcs
        val clipPath = Path().apply {
            fillRule = FillRule.NON_ZERO
            fill = Color.BLACK // Color doesn't matter for clips, but must be set
        }

        // Widths or heights of zero or less are skipped. The path runs clockwise from the left
        // edge just below the top-left corner; for w=200 and topLeft=10 it starts at (0,10) and
        // arcs to (10,0) before the top edge.
        val updatePath = {
            val w = width
            val h = height

            if (w > 0 && h > 0) {
                // Clear and rebuild the path based on current dimensions
                clipPath.elements.clear()

                // Starting at top-left
                clipPath.elements.add(MoveTo(0.0, topLeft))
                if (topLeft > 0.0) {
                    // sweepFlag true draws each arc clockwise, which makes the corners convex;
                    // largeArc false keeps them to a quarter circle.
                    clipPath.elements.add(ArcTo(topLeft, topLeft, 0.0, topLeft, 0.0, false, true))
                } else {
                    clipPath.elements.add(LineTo(0.0, 0.0))
                }

                // Top edge
                clipPath.elements.add(LineTo(w - topRight, 0.0))
                if (topRight > 0.0) {
                    clipPath.elements.add(ArcTo(topRight, topRight, 0.0, w, topRight, false, true))
                } else {
                    clipPath.elements.add(LineTo(w, 0.0))
                }

                // Right edge
                clipPath.elements.add(LineTo(w, h - bottomRight))
                if (bottomRight > 0.0) {
                    clipPath.elements.add(ArcTo(bottomRight, bottomRight, 0.0, w - bottomRight, h, false, true))
                } else {
                    clipPath.elements.add(LineTo(w, h))
                }

                // Bottom edge
                clipPath.elements.add(LineTo(bottomLeft, h))
                if (bottomLeft > 0.0) {
                    clipPath.elements.add(ArcTo(bottomLeft, bottomLeft, 0.0, 0.0, h - bottomLeft, false, true))
                } else {
                    clipPath.elements.add(LineTo(0.0, h))
                }

                clipPath.elements.add(ClosePath())
                // Passing through null makes the clip property register a change even though the
                // same Path object is assigned again.
                this@FluidBackground.clip = null
                this@FluidBackground.clip = clipPath
            }
        }

        widthProperty().addListener { _, _, _ -> updatePath() }
        heightProperty().addListener { _, _, _ -> updatePath() }

        updatePath()
        // The path is attached even before the region has a size, and the listeners fill it in
        // once both dimensions are positive.
        this.clip = clipPath
    }

    /**
     * JavaFX calls handle on each pulse with a nanosecond timestamp. A pulse is skipped when it
     * comes less than 1e9 / targetFPS ns after the last drawn frame; at 60 FPS that gap is about
     * 16,666,667 ns, so with 144 Hz pulses roughly every third pulse draws.
     */
    private val timer = object : AnimationTimer() {
        override fun handle(now: Long) {
            // A targetFPS of zero or below turns the limit off, so a frame is drawn on every
            // pulse.
            if (targetFPS > 0) {
                val nanosPerFrame = 1_000_000_000.0 / targetFPS
                if (now - lastUpdate < nanosPerFrame) return
            }

            // The first frame only records the timestamp, so time does not jump by the whole clock
            // value. At speed 1.0, a dt of 0.5 s adds 0.15 to time.
            if (lastUpdate > 0) {
                val dt = (now - lastUpdate).toDouble() / 1_000_000_000.0
                // Speed controls how fast the sine wave progresses
                time += dt * 0.3 * speed
            }
            lastUpdate = now
            draw()
        }

        // A restart begins as a first frame again, so the time spent stopped is not added.
        override fun stop() {
            super.stop()
            lastUpdate = 0
        }
    }

    /**
     * Only the timer is stopped; the canvas and the size listeners stay attached.
     */
    override fun dispose() {
        timer.stop()
    }

    /**
     * This block must come after the timer property, because initializers run in declaration order
     * and starting the timer earlier would touch an uninitialized property.
     */
    init {
        children.add(canvas)
        canvas.widthProperty().bind(widthProperty())
        canvas.heightProperty().bind(heightProperty())
        // A STATIC background paints again whenever its size changes, as nothing else redraws it.
        canvas.widthProperty().addListener { _ -> if (mode == Mode.STATIC) draw() }
        canvas.heightProperty().addListener { _ -> if (mode == Mode.STATIC) draw() }

        if (mode == Mode.DYNAMIC) {
            timer.start()
        } else {
            timer.stop()
            // Before layout the bound canvas size is 0, so this call paints only a sized canvas.
            draw()
        }
    }

    /**
     * Each call paints over the whole canvas, base color first, so no separate clear is needed.
     */
    private fun draw() {
        val gc = canvas.graphicsContext2D
        val w = canvas.width
        val h = canvas.height
        if (w <= 0 || h <= 0) return

        // 1. Background base
        gc.fill = colors.first()
        gc.fillRect(0.0, 0.0, w, h)

        // 2. Draw Dynamic Blobs
        blobs.forEach { blob ->
            val color = colors.getOrElse(blob.colorIndex) { colors.last() }

            // Calculate position using sine waves
            val x = (w / 2) + (w / 2.5) * sin(time * blob.speedX + blob.phaseX)
            // Each center swings around the middle by up to w/2.5 and h/2.5. For an 800×600
            // canvas, x ranges from 80 to 720 and y from 60 to 540.
            val y = (h / 2) + (h / 2.5) * sin(time * blob.speedY + blob.phaseY)
            // For 800×600 the base radius is 1400 / 3.5 = 400 px, which sizeFactor then scales to
            // between 320 and 480.
            val radius = ((w + h) / 3.5) * blob.sizeFactor

            // Radial gradient fading to a transparent edge
            gc.fill = RadialGradient(
                0.0, 0.0, x, y, radius,
                false, CycleMethod.NO_CYCLE,
                Stop(0.0, color.deriveColor(0.0, 1.0, 1.0, 0.4)),
                Stop(1.0, Color.TRANSPARENT)
            )
            // The oval bounds the gradient circle exactly, so nothing is painted past the point
            // where the gradient is already transparent.
            gc.fillOval(x - radius, y - radius, radius * 2, radius * 2)
        }
    }
}

/**
 * The background is built from explicit values. bg configures the background, and op fills the
 * returned pane.
 */
fun EventTarget.wrapInFluidBackground(
    colors: List<Color>,
    speed: Double = 1.0,
    blobCount: Int = 1,
    mode: FluidBackground.Mode = FluidBackground.Mode.DYNAMIC,
    targetFPS: Double = 60.0,
    bg: (FluidBackground.() -> Unit) = {},
    op: (AnchorPane.() -> Unit) = {},
): AnchorPane {
    val background = FluidBackground(
        colors = colors,
        speed = speed,
        blobCount = blobCount,
        mode = mode,
        targetFPS = targetFPS,
    )
    return internalWrapInFluidBackground(background, bg, op)
}

/**
 * This is the same as the value-based version, but it uses a preset, so the resulting background's
 * theme is set.
 */
fun EventTarget.wrapInFluidBackground(
    theme: FluidBackground.Themes,
    targetFPS: Double = 60.0,
    bg: (FluidBackground.() -> Unit) = {},
    op: (AnchorPane.() -> Unit) = {},
): AnchorPane {
    val background = theme.build(targetFPS)
    return internalWrapInFluidBackground(background, bg, op)
}

// Stretches the background over the whole anchor pane, behind any content added by op.
private fun EventTarget.internalWrapInFluidBackground(
    background: FluidBackground,
    bg: (FluidBackground.() -> Unit) = {},
    op: (AnchorPane.() -> Unit) = {},
): AnchorPane {
    return anchorpane {
        children += background.apply {
            AnchorPane.setLeftAnchor(this, 0.0)
            AnchorPane.setTopAnchor(this, 0.0)
            AnchorPane.setRightAnchor(this, 0.0)
            AnchorPane.setBottomAnchor(this, 0.0)
            // bg runs after the anchors are set, so it can override them or call setters such as
            // applyRoundedClip.
            bg()
        }
        // op runs after the background is added, so any children it adds come later in the child
        // list.
        op()
    }
}

/**
 * The instance is returned so callers can later call stop, setMode or dispose on it.
 */
fun EventTarget.fluidBackground(
    colors: List<Color>,
    speed: Double = 1.0,
    blobCount: Int = 1,
    mode: FluidBackground.Mode = FluidBackground.Mode.DYNAMIC,
    targetFPS: Double = 60.0,
    op: (FluidBackground.() -> Unit) = {}
): FluidBackground {
    val bg = FluidBackground(colors, speed, blobCount, mode, targetFPS)
    opcr(this, bg, op)
    return bg
}

/**
 * The preset is built at the requested frame rate, and theme records which preset was used.
 */
fun EventTarget.fluidBackground(
    theme: FluidBackground.Themes,
    targetFPS: Double = 60.0,
    op: (FluidBackground.() -> Unit) = {}
): FluidBackground {
    val bg = theme.build(targetFPS)
    opcr(this, bg, op)
    return bg
}
