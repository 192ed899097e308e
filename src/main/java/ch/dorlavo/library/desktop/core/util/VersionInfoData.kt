/*
 * Holds the parsed version values and formats them for display; both formatters cut the revision
 * to seven characters unless shortRevision is false.
 */
package ch.dorlavo.library.desktop.core.util

import java.time.LocalDate
import java.util.Locale

data class VersionInfoData(
    val appVersion: String,
    val appRevision: String,
    val appDevMode: Boolean,
    val appLocale: Locale?,
    val appReleaseDate: LocalDate?) {

    /**
     * With version "1.2", revision "abcdef123" and withRevision true, this gives "1.2 #abcdef1";
     * an empty revision adds nothing.
     */
    fun appVersionString(
        withRevision: Boolean = false,
        shortRevision: Boolean = true): String {

        return "$appVersion${
            if (withRevision && appRevision.isNotEmpty()) { 
                " #${ if (shortRevision) appRevision.take(7) else appRevision }"
            } else { "" }
        }"
    }

    fun appRevisionString(
        withPrefix: Boolean = true,
        shortRevision: Boolean = true): String {

        return "${if (withPrefix) "#" else ""}${if (shortRevision) appRevision.take(7) else appRevision}"
    }
}
