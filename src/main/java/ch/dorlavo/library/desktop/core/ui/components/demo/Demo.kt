/*
 * A JavaFX application whose window holds four tabs, each showing one UI component with a sidebar
 * of controls on its left. Each create…Demo method builds a content pane and a controls VBox and
 * returns them together in a BorderPane. For the two animated backgrounds, the wrap helper hands
 * the background object to a `bg` lambda, which stores it in a local nullable var. The sidebar
 * listeners reach the background only through that var with safe calls, so any change made while
 * it is still null is silently dropped. The Switch and SegmentedButton demos instead collect their
 * components in a list that a single CheckBox enables or disables together.
 */
package ch.dorlavo.library.desktop.core.ui.components.demo

import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.components.CardAnimationBackground
import ch.dorlavo.library.desktop.core.ui.components.FluidBackground
import ch.dorlavo.library.desktop.core.ui.components.wrapInCardAnimationBackground
import ch.dorlavo.library.desktop.core.ui.components.wrapInFluidBackground
import ch.dorlavo.uxtest.ui.animation.SegmentedButton
import ch.dorlavo.uxtest.ui.animation.Switch
import java.util.Base64
import javafx.application.Application
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Scene
import javafx.scene.control.CheckBox
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.Slider
import javafx.scene.control.Tab
import javafx.scene.control.TabPane
import javafx.scene.layout.BorderPane
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.scene.shape.Circle
import javafx.stage.Stage

/**
 * As an `Application` subclass, its `start` runs once on the JavaFX application thread after
 * `Application.launch`, receiving the primary stage.
 */
class Demo : Application() {
    override fun start(primaryStage: Stage) {
        // Tabs appear in the order they are added, and every tab's content is built eagerly here
        // rather than when the tab is first shown.
        val root = TabPane()

        // Fluid Background Demo Tab
        root.tabs.add(Tab("Fluid Background", createFluidBackgroundDemo()))

        // Card Animation Background Demo Tab
        root.tabs.add(Tab("Card Animation Background", createCardAnimationDemo()))

        // Switch Demo Tab
        root.tabs.add(Tab("Switch", createSwitchDemo()))

        // Segmented Button Demo Tab
        root.tabs.add(Tab("Segmented Button", createSegmentedButtonDemo()))

        // The 1000×750 scene leaves room for the 250-pixel-minimum sidebars next to each demo's
        // content.
        val scene = Scene(root, 1000.0, 750.0)
        primaryStage.title = "UI Components Demo"
        primaryStage.scene = scene
        primaryStage.show()
    }

    private fun createFluidBackgroundDemo(): Region {
        val colors = listOf(Color.BLUE, Color.LIGHTBLUE, Color.PURPLE)
        // This var is captured by the `bg` lambda and by every sidebar listener below, which is
        // how the controls reach the background that `wrapInFluidBackground` creates.
        var fluidBackground: FluidBackground? = null

        // Content pane where the fluid background will sit
        val contentPane = StackPane().apply {
            // The initial colors equal the "Default" entry of the color presets below, so that
            // preset box agrees with what is drawn at startup.
            wrapInFluidBackground(colors, bg = { fluidBackground = this }) {
                this.padding = Insets(50.0)

                // Some demo content over the flowing background
                children.add(VBox(10.0).apply {
                    alignment = Pos.CENTER
                    style = "-fx-background-color: rgba(255, 255, 255, 0.7); -fx-background-radius: 10;"
                    padding = Insets(20.0)
                    maxWidth = 400.0
                    maxHeight = 200.0
                    children.add(Label("Fluid Background Content").apply {
                        style = "-fx-font-size: 24px; -fx-font-weight: bold;"
                    })
                    children.add(Label("The background is moving fluidly behind this panel."))
                })
            }
        }

        // --- Sidebar Controls ---
        val controls = VBox(15.0).apply {
            padding = Insets(20.0)
            minWidth = 250.0
            style = "-fx-background-color: #f4f4f4; -fx-border-color: #ddd; -fx-border-width: 0 1 0 0;"

            children.add(Label("Settings").apply { style = "-fx-font-weight: bold; -fx-font-size: 1.2em;" })

            // Speed Slider
            children.add(Label("Speed"))
            // The range is 0.1 to 5.0, starting at 1.0. Value listeners fire only on change, so
            // the starting 1.0 is never pushed to the background; it keeps its own speed until the
            // slider is moved.
            children.add(Slider(0.1, 5.0, 1.0).apply {
                isShowTickLabels = true
                isShowTickMarks = true
                valueProperty().addListener { _, _, newValue ->
                    fluidBackground?.speed = newValue.toDouble()
                }
            })

            // FPS Slider
            children.add(Label("Target FPS"))
            // The range is 1 to 120, starting at 60. As with speed, the background only receives a
            // target FPS once the user drags this slider.
            children.add(Slider(1.0, 120.0, 60.0).apply {
                isShowTickLabels = true
                isShowTickMarks = true
                valueProperty().addListener { _, _, newValue ->
                    fluidBackground?.targetFPS = newValue.toDouble()
                }
            })

            // Mode Selector
            children.add(Label("Mode"))
            children.add(ComboBox<FluidBackground.Mode>().apply {
                items.addAll(FluidBackground.Mode.STATIC, FluidBackground.Mode.DYNAMIC)
                // The selection is made before the listener is attached, so DYNAMIC is shown
                // without calling `setMode`; the background's own initial mode is what is drawn.
                selectionModel.select(FluidBackground.Mode.DYNAMIC)
                selectionModel.selectedItemProperty().addListener { _, _, newValue ->
                    fluidBackground?.setMode(newValue!!)
                }
            })

            // Predefined Themes
            children.add(Label("Predefined Themes"))
            children.add(ComboBox<FluidBackground.Themes>().apply {
                items.addAll(FluidBackground.Themes.entries.toTypedArray())
                // Nothing is selected at first, so no theme is applied until the user picks one.
                // The null check covers a cleared selection. Picking a theme changes colors, blob
                // count, speed and mode, but the speed slider, mode box and color preset box are
                // not updated to match.
                selectionModel.selectedItemProperty().addListener { _, _, newValue ->
                    if (newValue != null) {
                        fluidBackground?.let { fb ->
                            fb.setColors(newValue.colors)
                            fb.setBlobCount(newValue.blobCount)
                            fb.speed = newValue.speed
                            fb.setMode(newValue.mode)
                        }
                    }
                }
            })

            // Color Palette Presets (Custom)
            val colorPresets = mapOf(
                "Default" to listOf(Color.BLUE, Color.LIGHTBLUE, Color.PURPLE),
                "Sunset" to listOf(Color.ORANGE, Color.RED, Color.YELLOW),
                "Ocean" to listOf(Color.DARKBLUE, Color.CYAN, Color.TEAL),
                "Forest" to listOf(Color.DARKGREEN, Color.LIME, Color.OLIVE)
            )

            children.add(Label("Color Presets"))
            children.add(ComboBox<String>().apply {
                // `mapOf` keeps insertion order, so the box lists Default, Sunset, Ocean and
                // Forest in the order declared above.
                items.addAll(colorPresets.keys)
                selectionModel.select("Default")
                // A null selection looks up `colorPresets[null]`, which yields null, so the guard
                // below then skips the call.
                selectionModel.selectedItemProperty().addListener { _, _, newValue ->
                    val preset = colorPresets[newValue]
                    if (preset != null) {
                        fluidBackground?.setColors(preset)
                    }
                }
            })
        }

        // This layout of sidebar on the left and demo in the center is repeated by every demo
        // method.
        return BorderPane().apply {
            left = controls
            center = contentPane
        }
    }

    /**
     * Has the same structure as the fluid demo, but for `CardAnimationBackground`. Its controls
     * write `speed`, `targetFPS`, `mode` and colors straight to the captured instance.
     */
    private fun createCardAnimationDemo(): Region {
        var cardBackground: CardAnimationBackground? = null

        // Content pane where the card animation background will sit
        val contentPane = StackPane().apply {
            // This padding is set on the StackPane before it is wrapped, so it spaces the inner
            // panel 100 pixels from the pane's edges.
            padding = Insets(100.0)
            // The initial colors match the "DORLAVO ITR" preset selected below, so the preset box
            // agrees with what is drawn.
            wrapInCardAnimationBackground(listOf(Theming.colorItr, Theming.colorHeaderBar), bg = { cardBackground = this }) {
                children.add(VBox(10.0).apply {
                    alignment = Pos.CENTER
                    style = "-fx-background-color: rgba(255, 255, 255, 0.8); -fx-background-radius: 5;"
                    padding = Insets(20.0)
                    maxWidth = 300.0
                    maxHeight = 150.0
                    children.add(Label("Card Background").apply {
                        style = "-fx-font-size: 20px; -fx-font-weight: bold;"
                    })
                    children.add(Label("Subtle animated background."))
                })
            }
        }

        // --- Sidebar Controls ---
        val controls = VBox(15.0).apply {
            padding = Insets(20.0)
            minWidth = 250.0
            style = "-fx-background-color: #f4f4f4; -fx-border-color: #ddd; -fx-border-width: 0 1 0 0;"

            children.add(Label("Settings").apply { style = "-fx-font-weight: bold; -fx-font-size: 1.2em;" })

            // Speed Slider
            children.add(Label("Speed"))
            // The speed range here reaches 10.0 instead of 5.0. It starts at 1.0 and is forwarded
            // only after a change.
            children.add(Slider(0.1, 10.0, 1.0).apply {
                isShowTickLabels = true
                isShowTickMarks = true
                valueProperty().addListener { _, _, newValue ->
                    cardBackground?.speed = newValue.toDouble()
                }
            })

            // FPS Slider
            children.add(Label("Target FPS"))
            children.add(Slider(1.0, 120.0, 60.0).apply {
                isShowTickLabels = true
                isShowTickMarks = true
                valueProperty().addListener { _, _, newValue ->
                    cardBackground?.targetFPS = newValue.toDouble()
                }
            })

            // Animation Mode Selector
            children.add(Label("Mode"))
            children.add(ComboBox<CardAnimationBackground.AnimationMode>().apply {
                items.addAll(CardAnimationBackground.AnimationMode.PULSE, CardAnimationBackground.AnimationMode.WAVE)
                // PULSE is selected before the listener exists, so this initial choice is not sent
                // to the background.
                selectionModel.select(CardAnimationBackground.AnimationMode.PULSE)
                // A cleared selection yields null and is ignored, leaving the current mode in
                // place.
                selectionModel.selectedItemProperty().addListener { _, _, newValue ->
                    if (newValue != null) cardBackground?.mode = newValue
                }
            })

            // Color Palette Presets
            val colorPresets = mapOf(
                "DORLAVO ITR" to listOf(Theming.colorItr, Theming.colorHeaderBar),
                "Performance" to listOf(Theming.colorPerformance, Theming.colorPerformanceDark),
                "Speed" to listOf(Theming.colorSpeed, Theming.colorSpeedDark),
                "Security" to listOf(Theming.colorSecurity, Theming.colorSecurityDark),
                "Rainbow" to listOf(Color.RED, Color.ORANGE, Color.YELLOW, Color.GREEN, Color.BLUE, Color.PURPLE)
            )

            // Preset lists differ in length, from two Theming colors up to six for Rainbow, so
            // `setColors` receives lists of varying size.
            children.add(Label("Color Presets"))
            children.add(ComboBox<String>().apply {
                items.addAll(colorPresets.keys)
                // Selecting the first key before adding the listener matches the colors the
                // background was created with, and avoids a redundant `setColors` call.
                selectionModel.select("DORLAVO ITR")
                selectionModel.selectedItemProperty().addListener { _, _, newValue ->
                    val preset = colorPresets[newValue]
                    if (preset != null) {
                        cardBackground?.setColors(preset)
                    }
                }
            })
        }

        return BorderPane().apply {
            left = controls
            center = contentPane
        }
    }

    private fun createSwitchDemo(): Region {
        // Every Switch built below is appended here, and this list is the only link between the
        // switches and the disable CheckBox in the sidebar.
        val switches = mutableListOf<Switch>()

        // Content VBox where all switches will sit
        val container = VBox(20.0).apply {
            padding = Insets(20.0)
            alignment = Pos.CENTER

            // A default Switch with no customised properties, shown as the baseline for the
            // variants below.
            val s1 = Switch()
            switches.add(s1)
            children.add(VBox(5.0, Label("Basic Switch (Round)"), s1).apply { alignment = Pos.CENTER })

            val s2 = Switch().apply {
                borderColor = Color.DARKBLUE
                // `borderDisabledColor` only shows once the disable CheckBox turns this switch
                // off.
                borderDisabledColor = Color.RED
                borderWidth = 2.0
                borderRadius = 4.0 // Squared corners
            }
            switches.add(s2)
            children.add(VBox(5.0, Label("Custom Border Switch (Squared)"), s2).apply { alignment = Pos.CENTER })

            val s3 = Switch().apply {
                trackOnColor = Color.ORANGE
                trackOffColor = Color.PURPLE
                // The disabled track color likewise appears only while the CheckBox is selected.
                trackDisabledColor = Color.BROWN
            }
            switches.add(s3)
            children.add(VBox(5.0, Label("Custom Track Switch"), s3).apply { alignment = Pos.CENTER })

            val s4 = Switch().apply {
                // Separate nodes are supplied for the on and off states, here a green and a grey
                // circle of radius 5.
                thumbOnNode = Circle(5.0, Color.GREEN)
                thumbOffNode = Circle(5.0, Color.GRAY)
            }
            switches.add(s4)
            children.add(VBox(5.0, Label("Switch with Thumb Nodes"), s4).apply { alignment = Pos.CENTER })

            val s5 = Switch().apply {
                // The thumb is drawn at 0.6 of its size when off and full size when on.
                thumbOffScale = 0.6
                thumbOnScale = 1.0
            }
            switches.add(s5)
            children.add(VBox(5.0, Label("Scaling Thumb (M3 Style)"), s5).apply { alignment = Pos.CENTER })
        }

        // Sidebar Controls
        val controls = VBox(15.0).apply {
            padding = Insets(20.0)
            minWidth = 250.0
            style = "-fx-background-color: #f4f4f4; -fx-border-color: #ddd; -fx-border-width: 0 1 0 0;"
            
            children.add(Label("Settings").apply { style = "-fx-font-weight: bold; -fx-font-size: 1.2em;" })
            
            // The CheckBox starts unselected, matching the enabled switches. Each toggle sets
            // `isDisable` on all five switches in the list at once.
            children.add(CheckBox("Toggle Disable State").apply {
                selectedProperty().addListener { _, _, newValue ->
                    switches.forEach { it.isDisable = newValue!! }
                }
            })
        }

        return BorderPane().apply {
            left = controls
            center = container
        }
    }

    private fun createSegmentedButtonDemo(): Region {
        // The star projection lets one list hold the `String` and `Int` segmented buttons
        // together, since the disable listener only touches `isDisable`.
        val buttons = mutableListOf<SegmentedButton<*>>()

        val container = VBox(30.0).apply {
            padding = Insets(30.0)
            alignment = Pos.CENTER

            // Custom CSS for "Transparent" styles
            val css = """
                .segmented-button-item:hover {
                    -fx-background-color: rgba(255, 255, 255, 0.2);
                }
                .segmented-button-item:selected {
                    -fx-cursor: hand;
                }
                .custom-seg .segmented-button-item:selected {
                    -fx-background-color: rgba(0, 0, 0, 0.1);
                }
            """.trimIndent()
            
            // The CSS text is Base64-encoded into a data URI so it can be added as a stylesheet
            // without a file resource. `toByteArray()` uses UTF-8 by default.
            val cssDataUri = "data:text/css;base64," + Base64.getEncoder().encodeToString(css.toByteArray())
            // Being added to the container, these rules reach every segmented button inside it.
            // The `.custom-seg` rule matches only where that style class is present.
            stylesheets.add(cssDataUri)

            // Standard
            val sb1 = SegmentedButton<String>().apply {
                textColor = Color.DARKGRAY
                selectedTextColor = Color.BLACK
                items.addAll(
                    SegmentedButton.Item("A", "Option A"),
                    SegmentedButton.Item("B", "Option B"),
                    SegmentedButton.Item("C", "Option C")
                )
                // `items[0]` must come after `addAll`, because indexing an empty list would throw.
                // This selects "Option A".
                selectedItem = items[0]
                borderRadius = 20.0
            }
            buttons.add(sb1)

            children.add(VBox(5.0, Label("Basic Segmented Button (Radius 20)"), sb1).apply { alignment = Pos.CENTER })

            // Custom style
            val sb2 = SegmentedButton<Int>().apply {
                // This class is what the `.custom-seg .segmented-button-item:selected` rule above
                // matches, so only this button gets the darkened selected background.
                styleClass.add("custom-seg")
                trackColor = Color.PURPLE
                highlightColor = Color.ORANGE
                borderColor = Color.DARKBLUE
                borderRadius = 0.0
                borderWidth = 2.0
                textColor = Color.WHITE
                selectedTextColor = Color.BLACK
                items.addAll(
                    SegmentedButton.Item(1, "1"),
                    SegmentedButton.Item(2, "2"),
                    SegmentedButton.Item(3, "3")
                )
                // Index 1 selects the item whose value is 2, so the middle segment starts
                // selected.
                selectedItem = items[1]
            }
            buttons.add(sb2)
            children.add(VBox(5.0, Label("Custom Styled (Squared, Purple/Orange)"), sb2).apply { alignment = Pos.CENTER })

            // With nodes
            val sb3 = SegmentedButton<String>().apply {
                // Each item gives a grey radius-10 circle as its normal node and a larger
                // radius-12 colored circle as its selected node.
                items.addAll(
                    SegmentedButton.Item("Red", node = Circle(10.0, Color.GRAY), selectedNode = Circle(12.0, Color.RED)),
                    SegmentedButton.Item("Blue", node = Circle(10.0, Color.GRAY), selectedNode = Circle(12.0, Color.BLUE)),
                    SegmentedButton.Item("Green", node = Circle(10.0, Color.GRAY), selectedNode = Circle(12.0, Color.GREEN))
                )
                // The first item, "Red", starts selected after the list is filled.
                selectedItem = items[0]
            }
            buttons.add(sb3)
            children.add(VBox(5.0, Label("Custom Nodes (Circles with color transition)"), sb3).apply { alignment = Pos.CENTER })
        }

        // Sidebar Controls
        val controls = VBox(15.0).apply {
            padding = Insets(20.0)
            minWidth = 250.0
            style = "-fx-background-color: #f4f4f4; -fx-border-color: #ddd; -fx-border-width: 0 1 0 0;"
            
            children.add(Label("Settings").apply { style = "-fx-font-weight: bold; -fx-font-size: 1.2em;" })
            
            // Works the same as the Switch tab. It starts unselected and sets `isDisable` on all
            // three segmented buttons together.
            children.add(CheckBox("Toggle Disable State").apply {
                selectedProperty().addListener { _, _, newValue ->
                    buttons.forEach { it.isDisable = newValue!! }
                }
            })
        }

        return BorderPane().apply {
            left = controls
            center = container
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            Application.launch(Demo::class.java)
        }
    }
}
