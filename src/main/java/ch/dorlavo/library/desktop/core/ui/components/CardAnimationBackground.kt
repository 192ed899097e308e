/*
 * Paints an animated color layer on a Canvas that is sized to this Region. An AnimationTimer
 * starts at construction and keeps running until dispose. On each frame it passes through the
 * targetFPS throttle, advances time by the elapsed seconds times speed, and redraws in PULSE or
 * WAVE mode from the current colors. applyRoundedClip builds a path clip and rebuilds it from the
 * current size whenever width or height changes.
 */
package ch.dorlavo.library.desktop.core.ui.components

import ch.dorlavo.library.desktop.core.util.Disposable
import javafx.animation.AnimationTimer
import javafx.scene.canvas.Canvas
import javafx.scene.layout.Region
import javafx.scene.paint.Color
import javafx.scene.paint.CycleMethod
import javafx.scene.paint.LinearGradient
import javafx.scene.paint.Stop
import javafx.scene.shape.ArcTo
import javafx.scene.shape.ClosePath
import javafx.scene.shape.FillRule
import javafx.scene.shape.LineTo
import javafx.scene.shape.MoveTo
import javafx.scene.shape.Path
import kotlin.math.sin

/**
 * An animated background region. Supports dynamic resizing like a normal JavaFX Region.
 */
class CardAnimationBackground(
    private var colors: List<Color> = listOf(Color.BLUE),
    var speed: Double = 1.0, // Multiplier for animation speed
    var mode: AnimationMode = AnimationMode.PULSE,
    var targetFPS: Double = 60.0, // Target frames per second; 0 or less disables the limit
) : Region(), Disposable {

    enum class AnimationMode { PULSE, WAVE }
    enum class WaveDirection { LTR, RTL, BACK_AND_FORTH }

    private val canvas: Canvas = Canvas()
    private var time = 0.0
    private var lastUpdate = 0L
    var waveDirection = WaveDirection.LTR

    private val timer = object : AnimationTimer() {
        override fun handle(now: Long) {
            // FPS Limiting logic
            if (targetFPS > 0) {
                val delta = now - lastUpdate
                // Minimum gap between frames in nanoseconds, for example 1e9 / 60 ≈ 16,666,667 ns;
                // frames arriving sooner are skipped without touching lastUpdate.
                val frameTime = 1_000_000_000L / targetFPS
                if (delta < frameTime) return
            }

            // lastUpdate is 0 only before the first frame, so that frame just records the
            // timestamp and time does not jump by the whole nanoTime value.
            if (lastUpdate > 0) {
                // Converts nanoseconds to seconds, for example 33,000,000 ns gives 0.033 s, which
                // adds 0.066 to time at speed 2.0.
                val diff = (now - lastUpdate) / 1_000_000_000.0
                time += diff * speed
            }
            lastUpdate = now
            draw()
        }
    }

    /**
     * Updates the colors at runtime.
     */
    fun setColors(newColors: List<Color>) {
        colors = newColors
    }

    init {
        children.add(canvas)
        // The bindings keep the canvas the same size as the region, so draw always reads the
        // laid-out size from canvas.width and canvas.height.
        canvas.widthProperty().bind(widthProperty())
        canvas.heightProperty().bind(heightProperty())
        // The timer runs from construction on, so dispose must be called to stop the per-frame
        // callbacks.
        timer.start()
    }

    /**
     * Applies a rounded rectangle clip to this region.
     */
    fun applyRoundedClip(
        topLeft: Double = 0.0,
        topRight: Double = 0.0,
        bottomRight: Double = 0.0,
        bottomLeft: Double = 0.0,
    ) {
        val clipPath =
            Path().apply {
                fillRule = FillRule.NON_ZERO
                fill = Color.BLACK
            }

        // Rebuilds the outline from the live width and height, and does nothing while either is
        // not positive. Corners with a radius of 0 become plain lines to the corner point.
        val updatePath: () -> Unit = {
            val w = width
            val h = height
            if (w > 0 && h > 0) {
                clipPath.elements.clear()
                // Starts on the left edge below the top-left radius and traces the outline
                // clockwise. Each ArcTo sweeps to the point where the next straight edge begins.
                clipPath.elements.add(MoveTo(0.0, topLeft))

                // Top-left corner
                if (topLeft > 0) {
                    clipPath.elements.add(ArcTo(topLeft, topLeft, 0.0, topLeft, 0.0, false, true))
                } else {
                    clipPath.elements.add(LineTo(0.0, 0.0))
                }

                clipPath.elements.add(LineTo(w - topRight, 0.0))

                // Top-right corner
                if (topRight > 0) {
                    clipPath.elements.add(ArcTo(topRight, topRight, 0.0, w, topRight, false, true))
                } else {
                    clipPath.elements.add(LineTo(w, 0.0))
                }

                clipPath.elements.add(LineTo(w, h - bottomRight))

                // Bottom-right corner
                if (bottomRight > 0) {
                    clipPath.elements.add(ArcTo(bottomRight, bottomRight, 0.0, w - bottomRight, h, false, true))
                } else {
                    clipPath.elements.add(LineTo(w, h))
                }

                clipPath.elements.add(LineTo(bottomLeft, h))

                // Bottom-left corner
                if (bottomLeft > 0) {
                    clipPath.elements.add(ArcTo(bottomLeft, bottomLeft, 0.0, 0.0, h - bottomLeft, false, true))
                } else {
                    clipPath.elements.add(LineTo(0.0, h))
                }

                clipPath.elements.add(ClosePath())
                // Force update by nullifying it first
                clip = null
                clip = clipPath
            }
        }

        widthProperty().addListener { _, _, _ -> updatePath() }
        heightProperty().addListener { _, _, _ -> updatePath() }
        updatePath()

        // Set initial clip to ensure it's never null
        clip = clipPath
    }

    override fun dispose() {
        timer.stop()
    }

    private fun draw() {
        val gc = canvas.graphicsContext2D
        val w = canvas.width
        val h = canvas.height

        // Guard against zero-size or empty color lists
        if (w <= 0 || h <= 0 || colors.isEmpty()) return

        // Clearing first is needed because every fill is translucent; without it, frames would
        // pile up into an opaque color.
        gc.clearRect(0.0, 0.0, w, h)

        when (mode) {
            AnimationMode.PULSE -> drawPulse(w, h)
            AnimationMode.WAVE -> drawWave(w, h)
        }
    }

    private fun drawPulse(w: Double, h: Double) {
        val gc = canvas.graphicsContext2D
        // Opacity factor that swings between 0.1 and 0.6 as time advances.
        val intensity = 0.35 + 0.25 * sin(time * 2.0)

        // Ensure base fill even with 1 color
        val baseColor = colors.first()
        gc.fill = baseColor.deriveColor(0.0, 1.0, 1.0, intensity)
        gc.fillRect(0.0, 0.0, w, h)

        if (colors.size > 1) {
            for (i in 1 until colors.size) {
                // Each extra color gets an opacity between 0.0 and 0.4. Adding i to the phase
                // keeps the layers out of step with each other.
                val offset = 0.2 + 0.2 * sin(time * 1.5 + i)
                gc.fill = colors[i].deriveColor(0.0, 1.0, 1.0, offset)
                gc.fillRect(0.0, 0.0, w, h)
            }
        }
    }

    private fun drawWave(w: Double, h: Double) {
        val gc = canvas.graphicsContext2D
        val baseTime = time * 0.5

        val progress =
            when (waveDirection) {
                // For example, time 3.0 gives baseTime 1.5 and progress 0.5; LTR and RTL repeat
                // once every 2 units of time.
                WaveDirection.LTR -> baseTime % 1.0
                WaveDirection.RTL -> 1.0 - (baseTime % 1.0)
                WaveDirection.BACK_AND_FORTH -> {
                    val p = baseTime % 2.0
                    // Triangle wave from 0 to 1 and back, for example p = 1.5 gives 0.5.
                    if (p < 1.0) p else 2.0 - p
                }
            }

        val stops = mutableListOf<Stop>()
        if (colors.size == 1) {
            // Special case: Fade the single color in and out to create a wave effect
            val c = colors.first()
            stops.add(Stop(0.0, c.deriveColor(0.0, 1.0, 1.0, 0.1)))
            stops.add(Stop(0.5, c.deriveColor(0.0, 1.0, 1.0, 0.6)))
            stops.add(Stop(1.0, c.deriveColor(0.0, 1.0, 1.0, 0.1)))
        } else {
            colors.forEachIndexed { index, color ->
                val pos = index.toDouble() / (colors.size - 1)
                stops.add(Stop(pos, color.deriveColor(0.0, 1.0, 1.0, 0.4)))
            }
        }

        // The gradient is proportional and spans one width, starting at progress. With REPEAT,
        // moving the start shifts the tiled pattern sideways, which makes it scroll.
        val gradient =
            LinearGradient(
                progress, 0.0, progress + 1.0, 0.0,
                true, CycleMethod.REPEAT,
                stops,
            )

        gc.fill = gradient
        gc.fillRect(0.0, 0.0, w, h)
    }
}
