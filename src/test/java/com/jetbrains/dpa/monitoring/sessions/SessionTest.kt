/*
 * Tests how a Session drives its protocol session's state and its isRunning flag. isRunning
 * follows the view's uiActivated flag and the solution's monitoring start mode. The state lists
 * the analyses the backend may run, and it is cleared while profiling runs and after stop.
 * activate and discard reach the backend. state reads the protocol session with the given id; each
 * host's first run gets id 1.
 */
package com.jetbrains.dpa.monitoring.sessions

import com.jetbrains.dpa.TestHost
import com.jetbrains.dpa.eventually
import com.jetbrains.dpa.monitoring.services.MonitoringHost
import com.jetbrains.rider.model.MonitoringStartMode
import com.jetbrains.rider.model.ProtocolSessionState
import com.jetbrains.rider.model.dpaModel
import com.jetbrains.rider.projectView.solution
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SessionTest {
  /**
   * all makes every analysis available but leaves canStopPerformanceProfiling false; none sets
   * every field false.
   */
  private val all = ProtocolSessionState(true, true, true, true, false)
  private val none = ProtocolSessionState(false, false, false, false, false)

  private fun TestHost.state(id: Int = 1) = MonitoringHost.getInstance(project).model.sessions.getValue(id).state.valueOrNull

  @Test
  fun `a shown view makes the session Ready, and a CoreCLR process gets every analysis, a native one none`() {
    val native = TestHost().apply { run("sleep", "10").uiActivated.set(true) }
    val coreClr = TestHost()
    // With coreClr, a library named libcoreclr.so is preloaded, and that is enough for the process
    // to count as CoreCLR.
    val session = coreClr.run("sleep", "10", coreClr = true)
    session.uiActivated.set(true)
    assertTrue(session.isRunning.value)
    eventually { coreClr.state() == all }
    assertEquals(none, native.state())
  }

  @Test
  fun `profiling turns the analyses off until it ends, and stop turns them off for good`() {
    val host = TestHost()
    val session = host.run("sleep", "10", coreClr = true).apply { uiActivated.set(true) }
    eventually { host.state() == all }
    // Flipping isUnderProfiling by hand is enough to clear the state and then restore it, with no
    // snapshot taken.
    session.memoryProfilingSession.isUnderProfiling.value = true
    assertEquals(none, host.state())
    session.memoryProfilingSession.isUnderProfiling.value = false
    assertEquals(all, host.state())
    session.stop(false)
    assertEquals(none, host.state())
    assertFalse(session.isRunning.value)
  }

  @Test
  fun `start mode OnDebug never starts a run process`() {
    // Under OnDebug a Run-mode process stays stopped even with the view shown.
    val session = TestHost(MonitoringStartMode.OnDebug).run("sleep", "10")
    session.uiActivated.set(true)
    assertFalse(session.isRunning.value)
  }

  @Test
  fun `with the view hidden a start mode change pauses, and with it shown the next change resumes`() {
    val host = TestHost()
    val startMode = host.project.solution.dpaModel.monitoringStartMode
    val session = host.run("sleep", "10").apply { uiActivated.set(true) }
    session.uiActivated.set(false)
    assertTrue(session.isRunning.value)
    startMode.set(MonitoringStartMode.OnDebug)
    // With the view hidden, the switch to OnDebug stops the run process.
    assertFalse(session.isRunning.value)
    session.uiActivated.set(true)
    startMode.set(MonitoringStartMode.Always)
    assertTrue(session.isRunning.value)
  }

  @Test
  fun `activate reaches the backend only for the active session, and discard reaches it`() {
    val host = TestHost()
    val first = host.run("sleep", "10")
    host.run("sleep", "10")
    first.activate()
    // The second run made session 2 active, so first.activate() adds no message; both messages
    // come from the runs themselves.
    assertEquals(listOf("activate session 1", "activate session 2"), host.backend.received.filter { it.startsWith("activate") })
    first.discard()
    assertTrue(host.backend.received.contains("discard session 1"))
    assertFalse(MonitoringHost.getInstance(host.project).model.sessions.containsKey(1))
  }

  @Test
  fun `a process that execs another program soon after it starts gets its new process info`() {
    val session = TestHost().run("sh", "-c", "sleep 1; exec sleep 10")
    // The shell's own command line, which still holds the exec text, is read right after start;
    // the name turns to sleep once exec has run.
    assertTrue(session.processInfoProperty.value.commandLine.contains("exec"))
    eventually { session.processInfoProperty.value.processName == "sleep" }
  }
}
