// Stand-in for the host's .NET profiler runner: a memory snapshot is a file of the process's
// memory figures from /proc/<pid>/status.
package com.jetbrains.rider.diagnostics.dotnetSelfProfiling

import com.intellij.openapi.project.Project
import com.jetbrains.rider.diagnostics.ProfilerArgs
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow

object DotnetSelfProfiler {
  enum class SnapshotKind { Memory }
}

data class ProfiledProcessInfo(val name: String, val pid: Int)

object DotnetSelfProfilerRunner {
  /**
   * Writes the snapshot of the live process into [outputDirectory] (the temporary folder when
   * null) and returns it; throws when the process is gone.
   */
  suspend fun startProfiling(
    process: ProfiledProcessInfo,
    args: ProfilerArgs,
    project: MutableStateFlow<Project>,
    outputDirectory: File?,
    revealSnapshot: Boolean,
    onProgress: () -> Unit
  ): File? {
    val figures = File("/proc/${process.pid}/status").readLines().filter { it.startsWith("Vm") || it.startsWith("Rss") }
    return File.createTempFile("${process.name}-${process.pid}-", ".${args.snapshotKind}.snapshot", outputDirectory).apply {
      writeText((listOf("$process") + figures).joinToString("\n", postfix = "\n"))
    }
  }
}
