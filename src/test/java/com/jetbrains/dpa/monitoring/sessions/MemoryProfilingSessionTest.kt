/*
 * Tests memory snapshots of a live process taken through a session's memoryProfilingSession. It
 * checks where the snapshot goes when the dotMemory tool window is registered or missing, and
 * whether the memory profiler has started. It also checks the error notification for a process
 * that is gone and the event-thread rule. imported collects each workspace path sent to
 * importWorkspace.
 */
package com.jetbrains.dpa.monitoring.sessions

import com.intellij.ide.actions.RevealFileAction
import com.intellij.notification.Notification
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.dpa.TestHost
import com.jetbrains.dpa.eventually
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.model.dotMemoryHost
import com.jetbrains.rider.projectView.solution
import java.awt.EventQueue
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class MemoryProfilingSessionTest {
  private val host = TestHost()
  private val dotMemory = host.project.solution.dotMemoryHost
  private val imported = CopyOnWriteArrayList<String>().also { list -> dotMemory.importWorkspace.advise(Lifetime.Eternal) { list.add(it) } }

  /**
   * Takes a snapshot and waits for its job and the event thread's work that follows it.
   */
  private fun profile(session: Session): List<Boolean> {
    val underProfiling = CopyOnWriteArrayList<Boolean>()
    session.memoryProfilingSession.isUnderProfiling.advise(Lifetime.Eternal) { underProfiling.add(it) }
    EventQueue.invokeAndWait { session.memoryProfilingSession.start() }
    // Three values are expected: the current false, given on advise, then true while the snapshot
    // runs, then false after it.
    eventually { underProfiling.size == 3 }
    // This empty task is queued behind the job's follow-up work, so it returns only after that
    // work has run on the event thread.
    EventQueue.invokeAndWait {}
    return underProfiling
  }

  @Test
  fun `a snapshot of the live process is imported into the memory profiler`() {
    ToolWindowManager.getInstance(host.project).registerToolWindow("dotMemory")
    dotMemory.appStarted.set(true)
    val session = host.run("sleep", "10")
    assertEquals(listOf(false, true, false), profile(session))
    // The snapshot file names the process id, which ties the import to this session's process.
    assertTrue(File(imported.single()).readText().contains("pid=${session.pid}"))
  }

  @Test
  fun `without the tool window the snapshot is revealed`() {
    profile(host.run("sleep", "10"))
    assertTrue(imported.isEmpty())
    assertTrue(RevealFileAction.revealed.any { it.name.startsWith("sleep-") })
  }

  @Test
  fun `the snapshot waits for the memory profiler to start`() {
    ToolWindowManager.getInstance(host.project).registerToolWindow("dotMemory")
    profile(host.run("sleep", "10"))
    assertTrue(imported.isEmpty())
    dotMemory.appStarted.set(true)
    // Setting appStarted delivers the held import at once, with no wait.
    assertEquals(1, imported.size)
  }

  @Test
  fun `a process that is gone gives the error notification and no import`() {
    ToolWindowManager.getInstance(host.project).registerToolWindow("dotMemory")
    dotMemory.appStarted.set(true)
    val session = host.run("sleep", "10")
    ProcessHandle.of(session.pid.toLong()).get().destroy()
    // The test waits until the OS no longer knows the pid, so the snapshot is sure to find no
    // process.
    eventually { ProcessHandle.of(session.pid.toLong()).isEmpty }
    val notifications = Notification.shown.size
    profile(session)
    assertEquals(notifications + 1, Notification.shown.size)
    assertTrue(imported.isEmpty())
  }

  @Test
  fun `starting off the event thread fails`() {
    assertThrows<IllegalStateException> { host.run("sleep", "10").memoryProfilingSession.start() }
  }
}
