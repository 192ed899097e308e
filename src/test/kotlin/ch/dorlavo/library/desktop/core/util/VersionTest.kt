/*
 * Checks two version helpers. VersionInfo loads a properties file, from a class's resources or
 * from a stream, into VersionInfoData, which formats the version and revision strings. Version
 * reads the version from a "Versions" section of the manifest. compareVersions treats missing or
 * non-numeric parts as 0, while Version.versionCompare throws on text and treats dev versions as
 * equal. The last test loads a second copy of Version through its own class loader, so that its
 * static setup reads a manifest written to a temp directory.
 */
package ch.dorlavo.library.desktop.core.util

import java.net.URL
import java.net.URLClassLoader
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDate
import java.util.Locale
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class VersionTest {
    @Test
    fun `a program reads its version file and compares versions`() {
        // Reads version.properties next to VersionTest in the test resources.
        val data = VersionInfo(VersionTest::class, "version.properties").data!!
        assertEquals(VersionInfoData("1.4.2", "abcdef123456", true, Locale("de", "CH"), LocalDate.of(2024, 3, 1)), data)
        // The revision is cut to seven characters, so "abcdef123456" shows as "#abcdef1".
        assertEquals("1.4.2 #abcdef1", data.appVersionString(withRevision = true))
        assertTrue(data.appVersion asVersionIsLargerOrEqualTo "1.4")
        // Parts compare as numbers, so the 4 in 1.4.2 is below the 10 in 1.10.
        assertFalse(data.appVersion asVersionIsLargerOrEqualTo "1.10")
    }

    @Test
    fun `odd or missing values load as empty, false or null, and a missing file gives no data`() {
        // Only locale and release date are given, and the test expects every field to be empty,
        // false or null, so neither value is taken in this form.
        val data = VersionInfo("app.locale=de\napp.release-date=01.03.2024\n".byteInputStream()).data!!
        assertEquals(VersionInfoData("", "", false, null, null), data)
        assertEquals("", data.appVersionString(withRevision = true))
        // With an empty revision only the "#" prefix remains.
        assertEquals("#", data.appRevisionString())
        // A resource that does not exist gives null data instead of an exception.
        assertNull(VersionInfo(VersionTest::class, "/no/such/version.properties").data)
    }

    @Test
    fun `revision strings are cut to seven characters unless asked otherwise`() {
        val data = VersionInfoData("2.0", "abcdef123456", false, null, null)
        assertEquals("2.0", data.appVersionString())
        assertEquals("2.0 #abcdef123456", data.appVersionString(withRevision = true, shortRevision = false))
        assertEquals("#abcdef1", data.appRevisionString())
        assertEquals("abcdef123456", data.appRevisionString(withPrefix = false, shortRevision = false))
    }

    @Test
    fun `compareVersions compares parts as numbers, missing or non-numeric parts as 0`() {
        assertTrue(compareVersions("1.10", "1.6") > 0)
        assertTrue("1.6" compareVersion "1.10" < 0)
        // A missing part counts as 0, so 1.2 equals 1.2.0, and the non-numeric "x" also counts as
        // 0.
        assertEquals(0, compareVersions("1.2", "1.2.0"))
        assertEquals(0, compareVersions("1.x", "1.0"))
        assertTrue("2.0" asVersionIsLargerOrEqualTo "2.0")
    }

    @Test
    fun `versionCompare orders numerically, treats dev versions as equal and refuses other text`() {
        assertEquals(1, Version.versionCompare("1.10", "1.6"))
        // When all shared parts are equal, the longer version is the larger one.
        assertEquals(-1, Version.versionCompare("1.2.3", "1.2.3.4"))
        assertEquals(0, Version.versionCompare("1.2.3", "1.2.3"))
        // A dev version compares equal to any other version.
        assertEquals(0, Version.versionCompare("DEV.1", "9.9"))
        assertThrows<NumberFormatException> { Version.versionCompare("1.x", "1.2") }
    }

    @Test
    fun `without a Versions manifest section the build is a dev build`() {
        // The test classpath has no Versions section, so Version falls back to its dev defaults.
        assertEquals("dev.0.0 #dev", Version.getFullVersionString())
        assertTrue(Version.isDevBuild())
    }

    @Test
    fun `the manifest's Versions section gives the version and an 8-character revision`(@TempDir dir: Path) {
        Files.createDirectories(dir.resolve("META-INF"))
        // The manifest's second section is named Versions and carries App-Version and
        // App-Revision.
        Files.writeString(dir.resolve("META-INF/MANIFEST.MF"),
            "Manifest-Version: 1.0\n\nName: Versions\nApp-Version: 2.1.0\nApp-Revision: 0123456789abcdef\n\n")
        val name = Version::class.java.name
        // A fresh Version class, loaded child-first, reads this manifest in its static block.
        val loader = object : URLClassLoader(
            arrayOf(dir.toUri().toURL(), Version::class.java.protectionDomain.codeSource.location), javaClass.classLoader
        ) {
            // Only Version itself is loaded child-first, under its class loading lock and only if
            // it is not loaded already, so it is defined once; every other class comes from the
            // parent.
            override fun loadClass(n: String, resolve: Boolean): Class<*> =
                if (n == name) synchronized(getClassLoadingLock(n)) { findLoadedClass(n) ?: findClass(n) }
                else super.loadClass(n, resolve)

            // Resources are looked up only in this loader's URLs, and dir comes first, so the
            // manifest written above is found before any other.
            override fun getResource(n: String): URL? = findResource(n)
        }
        // use closes the loader when the block ends.
        loader.use {
            val version = it.loadClass(name)
            // Here the revision is cut to eight characters, unlike the seven used by
            // VersionInfoData.
            assertEquals("2.1.0 #01234567", version.getMethod("getFullVersionString").invoke(null))
            assertEquals(false, version.getMethod("isDevBuild").invoke(null))
        }
    }
}
