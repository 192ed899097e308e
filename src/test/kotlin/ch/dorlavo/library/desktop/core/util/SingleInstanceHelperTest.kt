/*
 * Checks that SingleInstanceHelper's lock on a named file keeps a second process from taking the
 * same lock. lockInOtherProcess starts a new JVM on this test's classpath, which runs the
 * companion main; that main sets up the helper with the given name and reports the result through
 * its exit code. The test then takes the lock in its own JVM and checks that the child is refused.
 */
package ch.dorlavo.library.desktop.core.util

import java.nio.file.Files
import java.nio.file.Paths
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SingleInstanceHelperTest {
    companion object {
        /** The second process: exits 10 when it gets the lock, 11 when refused. */
        @JvmStatic
        fun main(args: Array<String>) {
            // The exit code carries the result back, since the child's output is discarded.
            SingleInstanceHelper.setup(args[0])
            exitProcess(if (SingleInstanceHelper.lock()) 10 else 11)
        }
    }

    private fun lockInOtherProcess(name: String): Int {
        // Uses the same java binary and classpath as the running JVM, so the child loads the same
        // classes.
        val java = Paths.get(System.getProperty("java.home"), "bin", "java").toString()
        val p = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), SingleInstanceHelperTest::class.java.name, name)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        // Fails if the child has not ended within 30 seconds, instead of hanging.
        assertTrue(p.waitFor(30, TimeUnit.SECONDS))
        return p.exitValue()
    }

    @Test
    fun `a second process is refused the lock while the first holds it`() {
        // A random name keeps test runs from sharing a lock file.
        val name = "t-${UUID.randomUUID()}.lock"
        try {
            // Before this JVM holds the lock, the child gets it; its lock ends when its process
            // exits, so this JVM can take the lock next.
            assertEquals(10, lockInOtherProcess(name))
            SingleInstanceHelper.setup(name)
            assertTrue(SingleInstanceHelper.lock())
            assertEquals(11, lockInOtherProcess(name))
        } finally {
            // The lock file sits in the temp directory and is removed even if an assertion fails.
            Files.deleteIfExists(Paths.get(System.getProperty("java.io.tmpdir"), name))
        }
    }

    @Test
    fun `lock refuses when the lock file can't be made`() {
        // Only in a fresh process: a helper that once opened a lock file keeps it.
        assertEquals(11, lockInOtherProcess("missing-dir-${UUID.randomUUID()}/x.lock"))
    }
}
