/*
 * Builds a JavaFX wizard view: a stacked root with a hidden waiting overlay behind a content pane,
 * and a footer with Back, Next and optional Close buttons. Button actions and page state go
 * through a lazily created WizardController. Its current page is mirrored read-only in
 * currentPageProperty. The root is built once and reused on every build call.
 */
package ch.dorlavo.library.desktop.core.ui.wizard

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.borderPane
import ch.dorlavo.library.desktop.core.fx.button
import ch.dorlavo.library.desktop.core.fx.hbox
import ch.dorlavo.library.desktop.core.fx.region
import ch.dorlavo.library.desktop.core.fx.stackpane
import ch.dorlavo.library.desktop.core.fx.setHgrow
import ch.dorlavo.library.desktop.core.fx.setVgrow
import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.DorlavoIcon
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.cardContentSeparator
import ch.dorlavo.library.desktop.core.ui.visibleWhen
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.library.desktop.core.util.InjectionFacade
import javafx.beans.property.ReadOnlyObjectProperty
import javafx.beans.property.ReadOnlyObjectWrapper
import javafx.geometry.Insets
import javafx.geometry.Orientation
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

class Wizard(
	private val resource: Resource,
	internal val pages: Map<WizardPages, WizardPage>,
	internal val di: InjectionFacade? = null,
	val footerContainer: Pane? = null,
	internal val addCloseButton: Boolean = true,
	internal val onClose: Wizard.() -> Unit = {}
) : UIComponent<Any, Any>, Disposable {

	// Created on first access, and the currentPageProperty initializer below reads it during
	// construction, so it always exists once the Wizard does.
	private val controller by lazy {
		WizardController(this, resource)
	}

	private var shadowRoot: Pane? = null

	// Assigned only while root is first built, so reading any of these before build throws
	// UninitializedPropertyAccessException.
	internal lateinit var content: StackPane
	internal lateinit var waitingOverlay: Pane
	internal lateinit var waitingIcon: DorlavoIcon
	internal lateinit var previous: Button
	internal lateinit var next: Button
	// Stays null when addCloseButton is false.
	internal var close: Button? = null

	override var isInitiated: Boolean = false

	// Starts at NONE but is bound at once, so it reports whatever controller.currentPage holds;
	// outside code can observe it but not set it.
	val currentPageProperty: ReadOnlyObjectProperty<WizardPages> =
		ReadOnlyObjectWrapper<WizardPages>(DefaultWizardPages.NONE)
			.also {
				it.bind(controller.currentPage)
			}.readOnlyProperty

	override fun getInitParam(): Any? = null

	private val root: Pane
		get() = shadowRoot ?: StackPane().also { root ->
			// hidden overlay with a paused icon, stacked behind the wizard content
			root.borderPane {
				waitingOverlay = this
				styleClass.addAll("overlay", "stacked")
				toBack()
				// Unmanaged while hidden, so the overlay takes no layout space until it is shown.
				managedProperty().bind(visibleProperty())
				isVisible = false
				center = DorlavoIcon(4).apply {
					waitingIcon = this
					iconScaleX = 0.08
					iconScaleY = 0.08
					pause()
				}
			}

			root.borderPane {
				padding = Insets(6.0, 2.0, 6.0, 2.0)
				center = VBox(10.0).apply {
					padding = Insets(6.0, 2.0, 6.0, 2.0)
					alignment = Pos.TOP_CENTER
					stackpane {
						content = this
						setVgrow(Priority.ALWAYS)
					}
					children += cardContentSeparator
					// buildFooter returns Unit, so when a footerContainer is given the ?: branch
					// is skipped and the buttons go into that external pane, which the caller must
					// place itself; otherwise a new hbox below the separator holds them.
					footerContainer?.buildFooter(closeButton = addCloseButton) ?: hbox(spacing = 10.0) {
						buildFooter(closeButton = addCloseButton)
					}
				}
			}

			shadowRoot = root
		}

	fun Pane.buildFooter(separator: Boolean = true, closeButton: Boolean = true) {

		// Growing spacer that pushes the buttons to the right edge.
		region {
			setHgrow(Priority.ALWAYS)
		}

		previous = button("< Back") {
			managedProperty().bind(visibleProperty())
			action {
				controller.back()
			}
		}

		next = button("Next >") {
			managedProperty().bind(visibleProperty())

			action {
				controller.next()
			}
		}

		if (separator) {
			val div = cardContentSeparator.also {
				it.orientation = Orientation.VERTICAL
				it.managedProperty().bind(it.visibleProperty())

			}

			// The separator is visible only while Back or Next is visible.
			val actionBindings = previous.visibleProperty().or(next.visibleProperty())


			children += div.also {
				it.visibleWhen(actionBindings)
			}
		}

		if (closeButton) {
			close = button("Close") {
				action {
					controller.close()
				}
			}
		}
	}

	override fun init(param: Any?) {
		isInitiated = true
		controller.init()
	}

	override fun getBuildParam(): Any? = null

	override fun build(param: Any?): Pane {
		return root
	}

	fun update() {
		controller.update()
	}

	override fun dispose() {
		controller.dispose()
	}

}
