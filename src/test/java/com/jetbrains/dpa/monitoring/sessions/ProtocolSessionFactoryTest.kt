/*
 * Tests ProtocolSessionFactory.startProtocolSession against TestHost's Backend, which records each
 * message it gets in received. It covers the session and activation of a run process, the cases
 * that attach nothing, a failed attach, the debug-mode start signal and the forwarding of
 * terminate events. attach passes an eternal lifetime and the same fixed flags that
 * SessionsController passes.
 */
package com.jetbrains.dpa.monitoring.sessions

import com.intellij.execution.process.BaseOSProcessHandler
import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.dpa.DpaBackendModelHost
import com.jetbrains.dpa.DpaExtension
import com.jetbrains.dpa.TestHost
import com.jetbrains.dpa.eventually
import com.jetbrains.dpa.monitoring.services.MonitoringHost
import com.jetbrains.dpa.monitoring.services.SessionsController
import com.jetbrains.dpa.start
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.debugger.DebuggerWorkerProcessHandler
import com.jetbrains.rider.model.MonitoringStartMode
import com.jetbrains.rider.model.ProtocolSession
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import org.jetbrains.concurrency.AsyncPromise
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ProtocolSessionFactoryTest {
  private val logger = Logger.getInstance(ProtocolSessionFactoryTest::class.java)

  private fun TestHost.attach(pid: Int, handler: ProcessHandler, debug: Boolean = false): AsyncPromise<ProtocolSession> =
    ProtocolSessionFactory.startProtocolSession(Lifetime.Eternal, debug, true, pid, false, handler, project, logger)

  @Test
  fun `a started run process gets a protocol session and an active session that the backend activates`() {
    val host = TestHost()
    val session = host.run("sleep", "10")
    val id = MonitoringHost.getInstance(host.project).model.sessions.keys.single()
    assertSame(session, SessionsController.getInstance(host.project).activeSession.value)
    assertTrue(host.backend.received.contains("session $id started ProcessStartedArgs(pid=${session.pid}, workerPid=null)"))
    assertTrue(host.backend.received.contains("activate session $id"))
  }

  @Test
  fun `a processed handler, monitoring off or unset and a backend not ready attach nothing`() {
    val pid = start("sleep", "5").pid().toInt()
    // Each case differs from a working setup in one way: a handler already marked processed,
    // monitoring Disabled, no start mode set, or monitoringReady set to false.
    val cases = listOf(
      TestHost() to DebuggerWorkerProcessHandler(null).apply { putUserData(DpaExtension.IS_PROCESSED_KEY, true) },
      TestHost(MonitoringStartMode.Disabled) to DebuggerWorkerProcessHandler(null),
      TestHost(null) to DebuggerWorkerProcessHandler(null),
      TestHost().apply { DpaBackendModelHost.getInstance(project).model.monitoringReady.set(false) } to DebuggerWorkerProcessHandler(null)
    )
    for ((host, handler) in cases) {
      // In each of these cases the promise is cancelled rather than failed.
      assertThrows<CancellationException> { host.attach(pid, handler).blockingGet(1) }
      // No attach message reaches the backend, so each refusal happens before the call.
      assertTrue(host.backend.received.none { it.startsWith("attach") })
    }
  }

  @Test
  fun `the backend's fault fails the promise`() {
    // The process has already exited before attach, and the backend's failure reaches blockingGet
    // as an ExecutionException.
    val process = start("true").apply { waitFor() }
    val host = TestHost()
    assertThrows<ExecutionException> { host.attach(process.pid().toInt(), BaseOSProcessHandler(process)).blockingGet(1) }
  }

  @Test
  fun `in debug mode the start signal carries the worker pid and comes with startNotify`() {
    val host = TestHost()
    val pid = start("sleep", "5").pid().toInt()
    // A debugger worker handler has no process id of its own, so pid is passed separately, and the
    // 4242 given here is expected back as workerPid.
    val handler = DebuggerWorkerProcessHandler(4242)
    host.attach(pid, handler, debug = true)
    // Nothing about a start reaches the backend until the handler's startNotify fires
    // startNotified.
    assertTrue(host.backend.received.none { it.contains("started") })
    handler.startNotify()
    assertTrue(host.backend.received.contains("session 1 started ProcessStartedArgs(pid=$pid, workerPid=4242)"))
  }

  @Test
  fun `the handler's terminate events reach the backend with the exit code`() {
    val host = TestHost()
    // The shell ends by itself with code 3, so the handler reports willBeDestroyed=false; only
    // destroyProcess would make it true.
    host.run("sh", "-c", "sleep 1; exit 3")
    eventually { host.backend.received.contains("session 1 terminated with exit code 3") }
    assertTrue(host.backend.received.contains("session 1 will terminate, willBeDestroyed=false"))
  }
}
