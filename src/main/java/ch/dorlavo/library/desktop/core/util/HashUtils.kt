/*
 * Computes MD5 or SHA-256 digests as lowercase hex, either of a string's bytes or of a file read
 * in chunks, with the same byte formatting for both.
 */
package ch.dorlavo.library.desktop.core.util

import java.io.BufferedInputStream
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

fun String.md5(): String = hashString(this, "MD5")
fun String.sha256(): String = hashString(this, "SHA-256")

private fun hashString(input: String, algorithm: String): String {
    // Each signed byte formats as two hex digits, so -1 becomes "ff" and a 16-byte MD5 digest
    // gives 32 characters.
    return MessageDigest.getInstance(algorithm)
        .digest(input.toByteArray())
        .fold(StringBuilder(), { sb, it -> sb.append("%02x".format(it)) }).toString()
}

fun Path.md5(): String = hashFile(this, "MD5")
fun Path.sha256(): String = hashFile(this, "SHA-256")

private fun hashFile(file: Path, algorithm: String): String {
    val digest = MessageDigest.getInstance(algorithm)
    // The stream is closed by use even if reading throws, and the file is never held in memory
    // whole.
    BufferedInputStream(Files.newInputStream(file)).use {
        val buffer = ByteArray(8192)
        var bytes = it.read(buffer)
        // read returns -1 only at end of stream.
        while (bytes >= 0) {
            digest.update(buffer, 0, bytes)
            bytes = it.read(buffer)
        }
    }
    return digest.digest().fold(StringBuilder(), { sb, it -> sb.append("%02x".format(it)) }).toString()
}
