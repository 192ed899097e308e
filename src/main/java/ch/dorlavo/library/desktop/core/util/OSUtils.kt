/*
 * Detects the host operating system from JVM properties and derives the system language from it:
 * getSystemLocale runs one OS-specific command through handleProcess and hands the output lines to
 * a matching parser that builds a Locale from the language part. A failed command yields no lines,
 * so the parser returns null.
 */
package ch.dorlavo.library.desktop.core.util

import java.util.Locale

private val systemOSName = "os.name"
private val systemOSVersion = "os.version"

private val CMD_LANG_WINDOWS           = arrayOf("cmd.exe", "/c",
                                                 "powershell", "write-host(Get-WinSystemLocale | Select -ExpandProperty 'TwoLetterISOLanguageName')")
private val CMD_LANG_WINDOWS_FALLBACK  = arrayOf("cmd.exe", "/c", "systeminfo | findstr ;")
private val CMD_LANG_MAC               = arrayOf("defaults", "read", "-g", "AppleLanguages")
private val CMD_LANG_LINUX             = arrayOf("sh", "-c", "env")

/**
 * Checked before the cache and never stored, so it can be set or cleared at any time.
 */
var overrideOS: OS? = null

fun OS.isWindows(): Boolean = this == OS.WINDOWS || this == OS.WINDOWS_LEGACY

private var os: OS? = null

// overrideOS wins; otherwise the detected OS is cached after the first lookup
fun getOS(): OS = overrideOS ?: os ?: (System.getProperty(systemOSName)?.let { osName ->
  when {
    osName.lowercase().contains("win")  -> {
      val version = System.getProperty(systemOSVersion)
      // For example, version 10.0 gives WINDOWS and 6.1 gives WINDOWS_LEGACY.
      when (version?.contains("10") ?: false || version?.contains("11") ?: false) {
        true -> OS.WINDOWS
        else -> OS.WINDOWS_LEGACY
      }
    }
    osName.lowercase().contains("mac")  -> OS.MAC
    osName.lowercase().let { it.contains("nix") || it.contains("nux") || it.contains("aix") } -> OS.LINUX
    else -> null
  }
} ?: OS.UNKNOWN)
    .also { os = it }

fun getSystemLocale(): Locale? {
  return when (getOS()) {
    OS.WINDOWS -> findLanguageWin10(handleProcess(*CMD_LANG_WINDOWS))
    OS.WINDOWS_LEGACY -> findLanguageWinFallback(handleProcess(*CMD_LANG_WINDOWS_FALLBACK))
    OS.MAC -> findLanguageMac(handleProcess(*CMD_LANG_MAC))
    OS.LINUX -> findLanguageLinux(handleProcess(*CMD_LANG_LINUX))
    else -> null
  }
}

private fun findLanguageWin10(text: List<String>): Locale? {
  return text.firstOrNull()?.let { Locale(it) }
}

private fun findLanguageWinFallback(text: List<String>): Locale? {
  // A line such as System Locale: de-ch;German (Switzerland) yields de-ch, then language de.
  return text
    .filter { !it.isNullOrBlank() }
    .map { it.split(":")[1].trim() }
    .map { it.split(";")[0].trim() }
    .firstOrNull()
    ?.let { Locale(it.split("-")[0]) }
}

private fun findLanguageMac(text: List<String>): Locale? {
  return text.asSequence()
    .filter { !it.contains("(") && !it.contains(")") }
    .map { it.trim().trimEnd(',').trim('"') }
    .filter { it.isNotEmpty() }
    .firstOrNull()
    ?.let { Locale(it.split("-")[0]) }
}

private fun findLanguageLinux(text: List<String>): Locale? {
  // Takes the first line containing LANG, so a LANGUAGE= line can match too; LANG=de_CH.UTF-8
  // gives de.
  return text.firstOrNull { it.contains("LANG") }
    ?.split("=")
    ?.get(1)
    ?.split("_")
    ?.get(0)
    ?.let { Locale(it) }
}
