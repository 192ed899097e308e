package ch.dorlavo.library.desktop.core.ui

import ch.dorlavo.library.desktop.core.util.execOnFx
import ch.dorlavo.library.desktop.core.util.namedLogger

import java.awt.Desktop
import java.awt.image.BufferedImage
import java.net.URI
import java.nio.file.Path

import javafx.embed.swing.SwingFXUtils
import javafx.scene.control.Labeled
import javafx.scene.image.Image
import javafx.scene.image.ImageView

import javax.swing.ImageIcon
import javax.swing.SwingUtilities
import javax.swing.filechooser.FileSystemView

import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile

import org.apache.logging.log4j.Logger

/**
Utility operations on [Desktop].

See `java.awt.Desktop`
*/

private val duLogger: Logger by lazy { "ch.dorlavo.library.desktop.core.ui.DesktopUtils".namedLogger() }

// Cached Desktop instance, null until one has been obtained successfully.
private var shadowDesktop: Desktop? = null

// Set to false after the first failure to get a Desktop instance,
// no further attempts are made afterwards.
private var tryAgain = true

/**
 * After the first failure tryAgain stays false and shadowDesktop stays null, so every later call
 * returns null without calling Desktop.getDesktop() again.
 */
private fun getDesktop(): Desktop? {
    if (shadowDesktop == null) {
        shadowDesktop = if (tryAgain) {
            try {
                Desktop.getDesktop()
            } catch (e: Exception) {
                duLogger.warn("Can't get a Desktop instance.", e)
                // Stop retrying for future calls.
                tryAgain = false
                null
            }
        } else {
            shadowDesktop
        }
    }
    return shadowDesktop
}

/**
 * Returns true once the operation is queued on the AWT event thread; an exception thrown later by
 * the Desktop call is not reflected in the result.
 */
fun DesktopAction.execute(path: Path? = null, uri: URI? = null): Boolean {
    //
    // Pre-conditions.
    //
    val d = getDesktop()
    // A missing Desktop and an unsupported action both return false before any argument is
    // checked.
    if (d == null) {
        duLogger.warn("Can't execute $this action.")
        return false
    } else if (!isSupported(d)) {
        duLogger.warn("The action $this is not supported on this system.")
        return false
    }
    //
    // Check input.
    //
    val op: () -> Unit = when (this) {
        // check() has already rejected a null path, so the non-null assertion holds.
        DesktopAction.OPEN -> if (path.check()) ({ d.open(path!!.toFile()) }) else return false

        DesktopAction.EDIT -> if (path.check()) ({ d.edit(path!!.toFile()) }) else return false

        DesktopAction.PRINT -> if (path.check()) ({ d.print(path!!.toFile()) }) else return false

        // Only null is rejected here, and any other URI is passed on unchecked.
        DesktopAction.MAIL -> if (uri.check()) ({ d.mail(uri) }) else return false

        DesktopAction.BROWSE -> if (uri.check()) ({ d.browse(uri) }) else return false
    }
    //
    // Execute the operation.
    //
    SwingUtilities.invokeLater {
        op()
    }
    return true
}

private fun DesktopAction.isSupported(desktop: Desktop) = when (this) {
    DesktopAction.OPEN -> desktop.isSupported(Desktop.Action.OPEN)
    DesktopAction.EDIT -> desktop.isSupported(Desktop.Action.EDIT)
    DesktopAction.PRINT -> desktop.isSupported(Desktop.Action.PRINT)
    DesktopAction.MAIL -> desktop.isSupported(Desktop.Action.MAIL)
    DesktopAction.BROWSE -> desktop.isSupported(Desktop.Action.BROWSE)
}

/**
 * Any failed check is logged as a warning and makes execute return false without scheduling
 * anything.
 */
private fun Path?.check(): Boolean {
    return when {
        this == null -> {
            duLogger.warn("The path is null.")
            false
        }

        !exists() -> {
            duLogger.warn("The path doesn't exist.")
            false
        }

        !(isRegularFile() || isDirectory()) -> {
            duLogger.warn("The path is not a regular file or directory.")
            false
        }

        else -> true
    }
}

private fun URI?.check(): Boolean {
    return when {
        this == null -> {
            duLogger.warn("The URI is null.")
            false
        }

        else -> true
    }
}

/**
Get the OS file system image (usually an icon) for the given path and set it
as the graphic of this [Labeled] node (like [Label],[Button] etc.).

@param path used to get the file system image.
@param adjustImageView this operation is called on any managed image view just
      before it is passed to the graphic node. Here adjust the image view,
      i.e.: add a clickHandler, set width and/or height, etc.
 */
fun Labeled.setFileSystemImageToGraphic(
    path: Path,
    adjustImageView: ImageView.() -> Unit = {},
) {
    path.getFileSystemImage {
        val imageView = ImageView(this).apply {
            fitWidth = 16.0
            fitHeight = 16.0
        }
        // This runs after the default 16 by 16 fit, so adjustImageView can override the size.
        imageView.adjustImageView()
        this@setFileSystemImageToGraphic.graphic = imageView
    }
}

/**
Asynchronous get OS file system image for this path.

Can be used to ask the file system for a small icon of a file or directory to be
displayed, for example on a button.

If no error occurs the resulting image is handed over to the JavaFX thread
for further processing.

@param op this operation is called (on the JavaFX thread) with the just loaded
       file system image. Here can be read, used, manipulate, etc. the given image.
 */
fun Path.getFileSystemImage(op: Image.() -> Unit = {}) {
    // FileSystemView is queried on the AWT event thread, and the conversion and op run later on
    // the JavaFX thread, so this returns before the image exists.
    SwingUtilities.invokeLater {
        // At this point private getAWTFileSystemImage is executed on the AWT/Swing thread.
        val awtImage = getAWTFileSystemImage(this) ?: run {
            duLogger.info("Couldn't load a file system image for this path: $this")
            // With no image, op is never called, so setFileSystemImageToGraphic leaves the current
            // graphic unchanged.
            return@invokeLater
        }
        // This code is executed on the AWT/Swing thread, now switch to the JavaFX one.
        execOnFx {
            // Convert the AWT image into a JavaFX image.
            SwingFXUtils.toFXImage(awtImage, null)?.let {
                op(it)
            }
        }
    }
}

/**
Synchronous retrieval of an OS file system image for the given file or directory path.

**Call this on the AWT/Swing thread.**
 */
private fun getAWTFileSystemImage(path: Path): BufferedImage? {
    return FileSystemView.getFileSystemView().getSystemIcon(path.toFile())?.let { systemIcon ->
        // Only ImageIcon system icons are handled, other icon implementations yield null.
        ((systemIcon as? ImageIcon)?.image)?.let { image ->
            // Be sure to return an actual buffered image. If the Image is already an instance
            // of the BufferedImage it is returned as is. Otherwise make the buffered image.
            (image as? BufferedImage) ?: run {
                val width = image.getWidth(null)
                val height = image.getHeight(null)
                // Create an empty buffered image.
                val buffered = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
                // Draw the image on the buffered image.
                val bGr = buffered.createGraphics()
                // Drawing at the origin copies the whole image into the ARGB buffer, keeping
                // transparency, and dispose releases the graphics context.
                bGr.drawImage(image, 0, 0, null)
                bGr.dispose()
                buffered
            }
        }
    }
}
