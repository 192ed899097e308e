/*
 * Builds an AnchorPane whose first child is a CardAnimationBackground pinned to all four edges, so
 * it fills the pane. bg configures the background before it is added, and op runs afterwards, so
 * children it adds are drawn above the background.
 */
@file:JvmName("CardAnimationBackgroundKt")

package ch.dorlavo.library.desktop.core.ui.components

import ch.dorlavo.library.desktop.core.fx.anchorpane
import ch.dorlavo.library.desktop.core.ui.components.CardAnimationBackground.AnimationMode
import javafx.event.EventTarget
import javafx.scene.layout.AnchorPane
import javafx.scene.paint.Color

fun EventTarget.wrapInCardAnimationBackground(
    colors: List<Color> = listOf(Color.BLUE),
    speed: Double = 1.0,
    mode: AnimationMode = AnimationMode.PULSE,
    targetFPS: Double = 60.0,
    bg: CardAnimationBackground.() -> Unit = {},
    op: AnchorPane.() -> Unit = {},
): AnchorPane = anchorpane {
    val background = CardAnimationBackground(colors, speed, mode, targetFPS)
    AnchorPane.setLeftAnchor(background, 0.0)
    AnchorPane.setTopAnchor(background, 0.0)
    AnchorPane.setRightAnchor(background, 0.0)
    AnchorPane.setBottomAnchor(background, 0.0)

    bg(background)
    children.add(background)
    op(this)
}
