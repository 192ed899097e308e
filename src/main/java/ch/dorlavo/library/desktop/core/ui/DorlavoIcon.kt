/*
 * Builds an animated icon from up to five stacked vector layers, each read from a text resource,
 * filled with a theme color and spun in its own endless linear rotation. All rotations run
 * together in one parallel transition started at construction, which pause and play control as a
 * unit. Two scale properties drive every layer's scale through bindings, so changing them resizes
 * the whole icon at once.
 */
package ch.dorlavo.library.desktop.core.ui

import ch.dorlavo.library.desktop.core.util.createLogger

import java.io.BufferedReader
import java.io.InputStreamReader

import javafx.animation.Animation
import javafx.animation.Interpolator
import javafx.animation.ParallelTransition
import javafx.animation.RotateTransition
import javafx.beans.property.DoubleProperty
import javafx.beans.property.SimpleDoubleProperty
import javafx.scene.Group
import javafx.scene.layout.StackPane
import javafx.scene.paint.Color
import javafx.scene.shape.SVGPath
import javafx.util.Duration

/**
 * A maxLayer above 5 is reduced to 5, and zero or a negative value gives an icon with no layers. A
 * layer whose resource is missing or unreadable is skipped, so it gets neither a group nor a
 * rotation.
 */
internal class DorlavoIcon(maxLayer: Int = 5) : StackPane() {

    private val logger by lazy { createLogger() }

    val iconScaleXProperty: DoubleProperty = SimpleDoubleProperty(this, "iconScaleX", 1.0)
    var iconScaleX
        get() = iconScaleXProperty.get()
        set(value) = iconScaleXProperty.set(value)

    val iconScaleYProperty: DoubleProperty = SimpleDoubleProperty(this, "iconScaleY", 1.0)
    var iconScaleY
        get() = iconScaleYProperty.get()
        set(value) = iconScaleYProperty.set(value)

    private val transition = ParallelTransition()

    init {
        (1..if (maxLayer > 5) 5 else maxLayer).forEach { layer ->
            readSVGPath(layer)?.let { pathContent ->
                createSVGPath(pathContent, layer, colorForLayer(layer))?.let { svgPath ->
                    val layerGroup = Group(svgPath)
                    val (duration, byAngle) = transitionInfoForLayer(layer)
                    transition.children.add(RotateTransition(duration, layerGroup).apply {
                        this.byAngle = byAngle
                        isAutoReverse = false
                        cycleCount = Animation.INDEFINITE
                        interpolator = Interpolator.LINEAR
                    })
                    children.add(layerGroup)
                }
            }
        }
        // The icon animates as soon as it exists; pause keeps the current position and play
        // resumes from there.
        transition.playFromStart()
    }

    fun pause() = transition.pause()

    fun play() = transition.play()

    private fun readSVGPath(layer: Int): String? {
        return try {
            // The resource's lines are joined with spaces into one path string, so a path may span
            // several lines.
            val filename = "/core/res/icon_new_anim$layer.txt"
            this::class.java.getResourceAsStream(filename)?.let { textStream ->
                BufferedReader(InputStreamReader(textStream)).readLines().joinToString(" ")
            }
        } catch (e: Exception) {
            logger.error(e.message, e)
            null
        }
    }

    private fun createSVGPath(content: String, layer: Int, fill: Color) = SVGPath().apply {
        this.content = content
        this.fill = fill
        // Layers 4 and 5 are scaled down by 3% per layer number: layer 4 gets 0.88 and layer 5
        // gets 0.85 of the bound icon scale.
        if (layer < 4) {
            scaleXProperty().bind(iconScaleXProperty)
            scaleYProperty().bind(iconScaleYProperty)
        } else {
            scaleXProperty().bind(iconScaleXProperty.multiply(1 - (0.03 * layer)))
            scaleYProperty().bind(iconScaleYProperty.multiply(1 - (0.03 * layer)))
        }
    }

    private fun colorForLayer(layer: Int) = when (layer) {
        1 -> Theming.colorSecurity
        2 -> Theming.colorItr
        3 -> Theming.colorPerformance
        4 -> Theming.colorSoftware
        5 -> Theming.colorSpeed
        else -> Theming.colorItr
    }

    /**
     * Each pair gives the time for one full turn and its direction. For example, layer 2 rotates
     * by -360 degrees every 3 seconds.
     */
    private fun transitionInfoForLayer(layer: Int) = when (layer) {
        1 -> Pair(Duration.millis(1000.0), 360.0)
        2 -> Pair(Duration.millis(3000.0), -360.0)
        3 -> Pair(Duration.millis(1500.0), 360.0)
        4 -> Pair(Duration.millis(2000.0), -360.0)
        5 -> Pair(Duration.millis(2400.0), 360.0)
        else -> Pair(Duration.millis(2000.0), if ((layer % 2) == 0) -360.0 else 360.0)
    }
}
