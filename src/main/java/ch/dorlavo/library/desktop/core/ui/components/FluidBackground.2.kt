package ch.dorlavo.library.desktop.core.ui.components

import ch.dorlavo.library.desktop.core.fx.anchorpane
import ch.dorlavo.library.desktop.core.fx.opcr
import javafx.event.EventTarget
import javafx.scene.layout.AnchorPane
import javafx.scene.paint.Color

/**
 * Returns the wrapping pane rather than the background, which is reachable only inside bg.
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
            // Runs after the four zero anchors are set, so bg can replace them, for example to
            // inset the background from the pane edges.
            bg()
        }
        // Runs only after the background is in children, so nodes added here come later in the
        // list.
        op()
    }
}

fun EventTarget.fluidBackground(
    colors: List<Color>,
    speed: Double = 1.0,
    blobCount: Int = 1,
    mode: FluidBackground.Mode = FluidBackground.Mode.DYNAMIC,
    targetFPS: Double = 60.0,
    op: (FluidBackground.() -> Unit) = {}
): FluidBackground {
    // Unlike wrapInFluidBackground, this returns the background itself, with no wrapping pane.
    val bg = FluidBackground(colors, speed, blobCount, mode, targetFPS)
    opcr(this, bg, op)
    return bg
}

fun EventTarget.fluidBackground(
    theme: FluidBackground.Themes,
    targetFPS: Double = 60.0,
    op: (FluidBackground.() -> Unit) = {}
): FluidBackground {
    val bg = theme.build(targetFPS)
    opcr(this, bg, op)
    return bg
}
