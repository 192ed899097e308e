package ch.dorlavo.library.desktop.core.util

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.stream.Collectors

internal fun handleProcessWithExitCode(vararg command: String): ProcessResult {
  val process = ProcessBuilder().command(*command).start()
  // The streams are read only after exit and only for exit code 0. Any other code discards both.
  val exitCode = process.waitFor()
  return if (exitCode == 0) {
    ProcessResult(
        exitCode = exitCode,
        output = BufferedReader(InputStreamReader(process.inputStream, StandardCharsets.UTF_8)).lines()
            .collect(Collectors.toList()),
        error = BufferedReader(InputStreamReader(process.errorStream, StandardCharsets.UTF_8)).lines()
            .collect(Collectors.toList())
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
