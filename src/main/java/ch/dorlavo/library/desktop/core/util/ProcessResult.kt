/*
 * Holds a command's exit code with its stdout and stderr lines.
 */
package ch.dorlavo.library.desktop.core.util

data class ProcessResult(val exitCode:Int, val output:List<String>, val error:List<String>)
