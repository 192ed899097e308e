package ch.dorlavo.library.desktop.core.ui

import ch.dorlavo.library.desktop.core.util.createLogger
import javafx.scene.layout.Pane

/**
 * A simple interface to be implemented by the classes constructing the UI.
 * @param <INIT> The parameter type passed to the init function
 * @param <BUILD> The parameter type passed to the build function
 */
interface UIComponent<INIT, BUILD> {
    /**
     * Specifies whether the UI is initiated. That means, it returns true if the init() function has been called.
     *
     * @return True if the UI has been initiated, false otherwise
     */
    var isInitiated: Boolean

    /**
     * Initiates the UI once using an initialize function.
     */
    fun init(param: INIT? = null)

    fun getInitParam(): INIT?

    /**
     * Build the UI.
     *
     * @return The UI's root pane
     */
    @Throws(Exception::class)
    fun build(param: BUILD? = null): Pane

    fun getBuildParam(): BUILD?

    /**
     * Builds and initiates the UI.
     *
     * @return The UI's root pane
     */
    @Throws(Exception::class)
    fun initAndBuild(init: INIT? = null, build: BUILD? = null): Pane {
        // Build runs before init. An exception from build propagates; one from init is only
        // logged, and the built pane is still returned.
        val result = build(build)
        runCatching { init(init) }.exceptionOrNull()?.let {
            this.createLogger().error("An error during the initialization of an UI occurred: ${it.message}", it)
        }
        return result
    }
}
