package com.jetbrains.dpa

import com.intellij.execution.process.BaseOSProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.project.Project
import com.jetbrains.dpa.monitoring.services.SessionsController
import com.jetbrains.dpa.monitoring.sessions.Session
import com.jetbrains.rider.model.MonitoringStartMode
import java.io.File
import java.nio.file.Files
import standin.Backend

/**
 * Plays the host for the tests: a project with the backend stand-in, and processes run as the
 * host runs them.
 */
class TestHost(startMode: MonitoringStartMode? = MonitoringStartMode.Always) {
  val project = Project()
  /**
   * A null startMode leaves monitoringStartMode unset, so nothing attaches.
   */
  val backend = Backend(project, startMode)

  /**
   * Starts the command and hands it to the plug-in as the host does for a run.
   */
  fun run(vararg command: String, coreClr: Boolean = false, executorId: String = "Run"): Session {
    val handler = BaseOSProcessHandler(start(*command, coreClr = coreClr))
    // This is called first, as the host does. It arms the exit report, which also reaches
    // listeners added later.
    handler.startNotify()
    DpaExtension().processStarted(executorId, ExecutionEnvironment(project), handler)
    // This throws if the process got no active session.
    return SessionsController.getInstance(project).activeSession.value!!
  }
}

/**
 * With [coreClr], a copy of a system library named libcoreclr.so is loaded into the process.
 */
fun start(vararg command: String, coreClr: Boolean = false): Process = ProcessBuilder(*command).apply {
  if (coreClr) {
    // Finds libm in this JVM's memory map. first throws if it isn't mapped, and the map exists
    // only on Linux.
    val libm = File("/proc/self/maps").readLines().map { it.substringAfter(" /", "") }.first { it.endsWith("/libm.so.6") }
    val lib = Files.createTempDirectory("dpa").resolve("libcoreclr.so")
    Files.copy(File("/$libm").toPath(), lib)
    // Preloading makes the library appear in the child's maps under the name libcoreclr.so.
    environment()["LD_PRELOAD"] = lib.toString()
  }
}.start()

fun eventually(condition: () -> Boolean) {
  // Polls every 50 ms for up to 10 s, then fails with IllegalStateException.
  val end = System.currentTimeMillis() + 10_000
  while (!condition()) {
    check(System.currentTimeMillis() < end) { "condition not met in time" }
    Thread.sleep(50)
  }
}
