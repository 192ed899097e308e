/*
 * Checks OS detection, the system locale lookup and the process helpers on a Linux machine.
 * overrideOS replaces what getOS detects and is reset after each test. output runs a command
 * through fireProcess, reads all of its output and then waits for the process to exit.
 */
package ch.dorlavo.library.desktop.core.util

import java.nio.file.Path
import java.util.Locale
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.function.ThrowingSupplier
import org.junit.jupiter.api.io.TempDir

class OSUtilsTest {
    @AfterEach
    fun reset() { overrideOS = null }

    /**
     * op gives the working directory, null by default; the output is read before waitFor, so a
     * full pipe cannot keep the process from exiting.
     */
    private fun Array<String>.output(op: () -> java.io.File? = { null }) =
        fireProcess(op).run { inputStream.bufferedReader().readText().trim().also { waitFor() } }

    @Test
    fun `getOS detects this Linux machine, overrideOS steers it`() {
        // The test expects to run on a Linux host.
        assertEquals(OS.LINUX, getOS())
        overrideOS = OS.MAC
        assertEquals(OS.MAC, getOS())
        overrideOS = null
        assertEquals(OS.LINUX, getOS())
        // Exactly WINDOWS and WINDOWS_LEGACY count as Windows.
        assertEquals(listOf(OS.WINDOWS, OS.WINDOWS_LEGACY), OS.values().filter { it.isWindows() })
    }

    @Test
    fun `getSystemLocale reads LANG from the environment on Linux, nothing on an unknown OS`() {
        // The Windows and Mac commands don't exist here.
        val lang = System.getenv().filter { (k, v) -> "LANG" in "$k=$v" }
        // Runs only when no variable other than LANG itself contains LANG in its name or value.
        assumeTrue(lang.keys.all { it == "LANG" })
        // The locale is taken from the part before '_', so for example "de_CH.UTF-8" gives
        // Locale("de"); when LANG is unset, null is expected.
        assertEquals(lang["LANG"]?.substringBefore('_')?.let { Locale(it) }, getSystemLocale())
        overrideOS = OS.UNKNOWN
        assertNull(getSystemLocale())
    }

    @Test
    fun `fireProcess runs a command and its output is read`() {
        assertEquals("hello", arrayOf("echo", "hello").output())
    }

    @Test
    fun `fireProcess runs in the given directory and merges stderr`(@TempDir dir: Path) {
        assertEquals(dir.toRealPath().toString(), arrayOf("pwd").output { dir.toFile() })
        // stderr comes back through the same stream as stdout.
        assertEquals("err", arrayOf("sh", "-c", "echo err >&2").output())
    }

    @Test
    fun `handleProcess reads output larger than a pipe holds`() {
        // 100000 lines on stdout and 20000 on stderr are more than a pipe holds, so the call only
        // returns if both streams are drained while the process runs; the timeout turns a hang
        // into a failure.
        val result = assertTimeoutPreemptively(java.time.Duration.ofSeconds(20), ThrowingSupplier {
            handleProcessWithExitCode("sh", "-c", "seq 100000; seq 20000 >&2")
        })
        // Checks the exit code, the number of stdout lines and the last line of each stream.
        assertEquals(listOf(0, 100000, "100000", "20000"), result.run { listOf(exitCode, output.size, output.last(), error.last()) })
    }
}
