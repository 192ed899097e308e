/*
 * Loads application version details from a properties resource or stream into a VersionInfoData,
 * or accepts one already built. Missing keys fall back to an empty string, false or null. If the
 * resource cannot be found, an error is logged and data stays null. Reads happen only during
 * construction, so data is fixed afterwards.
 */
package ch.dorlavo.library.desktop.core.util

import java.io.InputStream
import java.time.LocalDate
import java.time.format.DateTimeParseException
import java.util.Locale
import java.util.Properties
import kotlin.reflect.KClass
import org.apache.logging.log4j.Logger

class VersionInfo {
    companion object {
        const val DEFAULT_PROP_PATH = "/res"
        const val DEFAULT_PROP_FILE = "version.properties"

        const val APP_VERSION_KEY = "app.version"
        const val APP_REVISION_KEY = "app.revision"
        const val APP_DEVELOPER_MODE_KEY = "app.developer-mode"
        const val APP_LOCALE_KEY = "app.locale"
        const val APP_RELEASE_DATE_KEY = "app.release-date"
    }

    private val logger: Logger by lazy { this.createLogger() }

    var data: VersionInfoData? = null
        private set

    constructor(ref: KClass<*>, resourcePath: String = "${DEFAULT_PROP_PATH}/${DEFAULT_PROP_FILE}") {
        // A leading slash makes the path absolute on the classpath, and use closes the stream
        // after loading; the elvis branch runs only when no resource is found.
        ref.java.getResourceAsStream(resourcePath)?.use { load(it) }
            ?: logger.error("Couldn't load Product Info from $resourcePath. Please check the path and the existence of the file in the module.")
    }

    constructor(inStream: InputStream) {
        // The stream is read but not closed here, so the caller keeps ownership of it.
        load(inStream)
    }

    constructor(data: VersionInfoData) {
        this.data = data
    }

    private fun load(inStream: InputStream) {
        val props = Properties().apply { load(inStream) }
        val version = props.getProperty(APP_VERSION_KEY) ?: ""
        val revision = props.getProperty(APP_REVISION_KEY) ?: ""
        // Only a case-insensitive "true" gives true; any other text gives false.
        val devMode = props.getProperty(APP_DEVELOPER_MODE_KEY, "false")?.toBoolean() ?: false
        // The value must split into exactly two parts, for example "de_CH" becomes Locale("de",
        // "CH"), while "de" or "de_CH_x" yields null.
        val locale = props.getProperty(APP_LOCALE_KEY)?.takeIf { it.isNotEmpty() }
            ?.split("_")?.takeIf { it.size == 2 }?.let {
                try { Locale(it[0], it[1]) } catch (e: Exception) { null }
            }
        // The date is expected in ISO form (yyyy-MM-dd), and an unparsable value becomes null
        // instead of failing the load.
        val date = props.getProperty(APP_RELEASE_DATE_KEY)?.takeIf { it.isNotEmpty() }?.let {
            try { LocalDate.parse(it) } catch (e: DateTimeParseException) { null }
        }

        data = VersionInfoData(version, revision, devMode, locale, date)
    }
}
