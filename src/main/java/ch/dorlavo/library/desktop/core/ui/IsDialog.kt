package ch.dorlavo.library.desktop.core.ui

/**
 * Marker for being run as dialog.
 */
interface IsDialog {

    /**
     * Settable flag; true when this component runs as a dialog.
     */
    var isDialog: Boolean

}
