/*
 * Checks the md5 and sha256 extensions on String and Path, which return lowercase hex digests. A
 * text and a file holding the same bytes must give the same digest. The files are written to a
 * JUnit temp directory.
 */
package ch.dorlavo.library.desktop.core.util

import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class HashUtilsTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `a program hashes a text and a file`() {
        val file = Files.writeString(dir.resolve("abc.txt"), "abc")
        // The expected digests are fixed hex values for the three bytes of "abc", written both as
        // text and as a file.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", "abc".md5())
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", "abc".sha256())
        assertEquals("900150983cd24fb0d6963f7d28e17f72", file.md5())
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", file.sha256())
    }

    @Test
    fun `texts hash as UTF-8, files longer than the buffer hash whole, a missing file throws`() {
        // "ä" is hashed as its UTF-8 bytes.
        assertEquals("8419b71c87a225a2c70b50486fbee545", "ä".md5())
        // 20000 characters are more than the read buffer holds, so the file is read in several
        // chunks that must all feed the digest.
        val text = "0123456789".repeat(2000)
        val file = Files.writeString(dir.resolve("big.txt"), text)
        assertEquals(text.md5(), file.md5())
        assertEquals(text.sha256(), file.sha256())
        // A missing path throws NoSuchFileException instead of giving a digest.
        assertThrows<NoSuchFileException> { dir.resolve("missing").md5() }
    }
}
