package ch.dorlavo.library.desktop.core.ui.wizard

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.ui.updateText
import java.util.Locale
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.value.ChangeListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch

/**
 * Controller that handles the according wizard.
 *
 * @param ui the Wizard that this controller is responsible for.
 * @property resource the resource for the used language.
 */
internal class WizardController(
    ui: Wizard,
    private val resource: Resource
) : UIController<Wizard>(ui) {
    private val languageListener = ChangeListener<Locale> { _, _, _ -> updateLanguage() }

    internal val currentPage: ObjectProperty<WizardPages> = SimpleObjectProperty(this, "currentPage", DefaultWizardPages.NONE)
    private var gotoFirstPage = true

    /**
     * Goes one page back in the wizard.
     * Calls the [WizardOverride.onPrevious] function if present.
     *
     */
    fun back() {
        // This ignores calls while no registered page is selected, such as the initial NONE.
        val cp = ui.pages[currentPage.get()] ?: return

        // With no previous page, the onPrevious action is never run.
        if (cp.previous == DefaultWizardPages.NONE) return

        goTo(cp, otherPageOp = { it.previous }) { it.onPrevious }
    }

    /**
     * Goes one page forward in the wizard.
     * Calls the [WizardOverride.onNext] function if present.
     *
     */
    fun next() {
        val cp = ui.pages[currentPage.get()] ?: return

        if (cp.next == DefaultWizardPages.NONE) return

        goTo(cp, otherPageOp = { it.next }) { it.onNext }
    }

    /**
     * Closes the wizard.
     * Calls the [WizardOverride.onClose] function if present.
     *
     */
    fun close() {
        val cp = ui.pages[currentPage.get()] ?: return

        goTo(cp, true) { it.onClose }
    }

    /**
     * Go to another page.
     *
     * @param page the current page.
     * @param close close the wizard frame.
     * @param otherPageOp the other page operation.
     * @param onWizardAction the on wizard action.
     */
    private fun goTo(
        page: WizardPage,
        close: Boolean = false,
        otherPageOp: (WizardPage) -> WizardPages? = { null },
        onWizardAction: (WizardOverride) -> (suspend () -> Boolean)?
    ) {
        // Runs on the JavaFX thread, so the action's result and every node update below happen on
        // that thread.
        CoroutineScope(Dispatchers.JavaFx).launch {
            if (page is WizardOverride && onWizardAction(page) != null) {
                val task = async {
                    onWizardAction(page)?.let { onWizardAction -> return@async onWizardAction() }
                    null
                }
                // Show the waiting overlay only if the action takes longer than a moment.
                launch {
                    delay(250)
                    if (task.isActive) {
                        ui.waitingOverlay.let {
                            ui.waitingIcon.play()
                            it.toFront()
                            it.isVisible = true
                        }
                    }
                }
                val res = try {
                    task.await()
                } finally {
                    // Hidden after every action, even one that finished within 250 ms and never
                    // showed the overlay, or one that threw.
                    ui.waitingOverlay.let {
                        ui.waitingIcon.pause()
                        it.toBack()
                        it.isVisible = false
                    }
                }
                // Only an explicit false cancels the move. A null result or true lets the page
                // change or close go ahead.
                if (res == false) {
                    return@launch
                }
            }

            // When closing, the default otherPageOp returns null, so the current page stays
            // selected.
            otherPageOp(page)?.let { currentPage.set(it) }

            if (close) {
                ui.onClose.invoke(ui)
            }
        }
    }

    override fun init() {
        // State that the added listeners don't get an init value. Otherwise, the first page will not get used.
        resource.localeProperty().addListener(languageListener)
        // The listener fires only on later locale changes, so the current locale is applied here
        // once.
        updateLanguage()

        val triggerNext = ChangeListener<Boolean> { _, _, _ -> next() }

        // Added on the first init only, as update() calls init again and nothing removes it.
        if (gotoFirstPage) currentPage.addListener { _, oldValue, newValue ->
            val nPage = ui.pages[newValue] ?: return@addListener
            val oPage = ui.pages[oldValue]

            // Updating the page properties.
            oPage?.let { nPage.input = it.output }

            // Assigning the DI if required.
            if (nPage is WizardPageDI && nPage.di == null && ui.di != null) nPage.di = ui.di
            if (oPage is WizardPageDI && oPage.di == null && ui.di != null) oPage.di = ui.di

            if (nPage is WizardOverride) {
                ui.next.textProperty().unbind()
                nPage.nextTitle?.let {
                    ui.next.textProperty().bind(nPage.nextTitle)
                } ?: ui.next.updateText(resource, "dialog.button.next")

                ui.previous.textProperty().unbind()
                nPage.previousTitle?.let {
                    ui.previous.textProperty().bind(nPage.previousTitle)
                } ?: ui.previous.updateText(resource, "dialog.button.back")

                ui.close?.textProperty()?.unbind()
                nPage.closeTitle?.let {
                    ui.close?.textProperty()?.bind(nPage.closeTitle)
                } ?: ui.close?.updateText(resource, "dialog.button.close")
            } else {
                ui.previous.textProperty().unbind()
                ui.previous.updateText(resource, "dialog.button.back")

                ui.next.textProperty().unbind()
                ui.next.updateText(resource, "dialog.button.next")

                ui.close?.textProperty()?.unbind()
                ui.close?.let { it.updateText(resource, "dialog.button.close") }
            }

            // The back button is hidden on the DONE page even when that page names a previous one.
            ui.previous.isVisible = nPage.previous != DefaultWizardPages.NONE && newValue != DefaultWizardPages.DONE
            ui.next.isVisible = nPage.next != DefaultWizardPages.NONE && nPage.next != DefaultWizardPages.DONE

            ui.content.children.clear()
            ui.content.children.add(nPage.root)

            ui.next.disableProperty().unbind()
            ui.next.disableProperty().bind(nPage.ready.not())

            ui.previous.disableProperty().unbind()
            // If allowToGoBack is null, the back button stays enabled.
            nPage.allowToGoBack?.let {
                ui.previous.disableProperty().bind(it.not())
            }

            // This relies on the iteration order of ui.pages. The map can't be empty here, because
            // nPage was found in it.
            if (newValue == ui.pages.keys.last()) {
                ui.close?.disableProperty()?.unbind()
                ui.close?.disableProperty()?.bind(nPage.ready.not())
            } else {
                ui.close?.disableProperty()?.unbind()
                ui.close?.isDisable = false
            }

            // The listener is removed before the reset, so setting the old page's flag back to
            // false doesn't call next() again.
            oPage?.triggerNext?.removeListener(triggerNext)
            oPage?.triggerNext?.value = false

            nPage.triggerNext?.addListener(triggerNext)
            nPage.updateText()
        }

        // Only the first init selects the first page. update() calls init again and keeps the
        // current page.
        if (gotoFirstPage) {
            ui.pages.keys.firstOrNull()?.let { currentPage.set(it) }
            gotoFirstPage = false
        }
    }

    /**
     * Update the page but keep the current page.
     *
     */
    @Suppress("unused")
    fun update() {
        // Removes the locale listener first, so init() doesn't register it twice.
        dispose()

        init()
    }

    override fun dispose() {
        for ((_, page) in ui.pages) {
            page.dispose()
        }

        resource.localeProperty().removeListener(languageListener)
    }

    private fun updateLanguage() {
        if (!ui.previous.textProperty().isBound) ui.previous.updateText(resource, "dialog.button.back")
        if (!ui.next.textProperty().isBound) ui.next.updateText(resource, "dialog.button.next")

        ui.close?.let { if (!it.textProperty().isBound) it.updateText(resource, "dialog.button.close") }

        for (pane in ui.pages.values) {
            pane.updateText()
        }
    }
}
