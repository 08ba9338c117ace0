// Stand-in for the host's process list, read from the OS's process table.
package com.intellij.execution.process.impl

import com.intellij.execution.process.ProcessInfo
import java.io.File

object ProcessListUtil {
  @JvmStatic
  fun getProcessList(): List<ProcessInfo> = ProcessHandle.allProcesses().map { handle ->
    val info = handle.info()
    ProcessInfo(
      handle.pid().toInt(),
      info.commandLine().orElse(""),
      info.command().map { File(it).name }.orElse(""),
      info.arguments().map { it.joinToString(" ") }.orElse("")
    )
  }.toList()
}
