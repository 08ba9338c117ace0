// Stand-in for the host's runtime detection: the runtimes whose libraries the process has loaded.
package com.jetbrains.rider.debugger.attach.util

import com.intellij.execution.process.ProcessInfo
import com.intellij.openapi.project.Project
import com.jetbrains.rider.model.DotNetRuntime
import com.jetbrains.rider.model.GenericCoreClrRuntime
import com.jetbrains.rider.model.MonoRuntime
import java.io.File

/**
 * Reads the loaded modules from /proc/<pid>/maps, and throws when they can't be read.
 */
fun ProcessInfo.getAvailableRuntimes(project: Project): List<DotNetRuntime> {
  val modules = File("/proc/$pid/maps").readLines().map { it.substringAfterLast('/') }.toSet()
  return listOfNotNull(
    GenericCoreClrRuntime().takeIf { "libcoreclr.so" in modules },
    MonoRuntime().takeIf { modules.any { it.startsWith("libmono") } }
  )
}
