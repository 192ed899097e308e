package ch.dorlavo.library.desktop.core.util

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.stream.Collectors
import kotlin.concurrent.thread

internal fun handleProcessWithExitCode(vararg command: String): ProcessResult {
  val process = ProcessBuilder().command(*command).start()
  // Every stream is closed: stdin at once, the other two once read to their end. Both are read
  // while the process runs (stderr on its own thread), so a full pipe can't block it. Only exit
  // code 0 keeps what was read.
  process.outputStream.close()
  var error: List<String> = emptyList()
  val errorReader = thread {
    error = BufferedReader(InputStreamReader(process.errorStream, StandardCharsets.UTF_8)).use { it.lines().collect(Collectors.toList()) }
  }
  val output = BufferedReader(InputStreamReader(process.inputStream, StandardCharsets.UTF_8)).use { it.lines().collect(Collectors.toList()) }
  val exitCode = process.waitFor()
  errorReader.join()
  return if (exitCode == 0) {
    ProcessResult(
        exitCode = exitCode,
        output = output,
        error = error
    )
  } else ProcessResult(
      exitCode = exitCode,
      output = emptyList(),
      error = emptyList()
  )
}

/**
 * Gives an empty list when the command exits nonzero.
 */
internal fun handleProcess(vararg command: String): List<String> {
  return handleProcessWithExitCode(*command).output
}

/**
 * op supplies the working directory, and null keeps the current one. Stderr is merged into the
 * process's input stream.
 */
fun Array<String>.fireProcess(op: () -> File? = { null }): Process {
  val builder = ProcessBuilder(*this).apply {
    op()?.let { directory(it) }
    environment()
    redirectErrorStream(true)
  }
  return builder.start()
}
