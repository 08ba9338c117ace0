// Stand-in for the plug-in's .NET backend: it answers the attach call with a protocol session,
// and prints what it gets from the plug-in, keeping it for a test to read.
package standin

import com.intellij.openapi.project.Project
import com.jetbrains.dpa.DpaBackendModelHost
import com.jetbrains.dpa.monitoring.services.MonitoringHost
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.model.AttachProcessResult
import com.jetbrains.rider.model.MonitoringStartMode
import com.jetbrains.rider.model.ProcessListener
import com.jetbrains.rider.model.ProtocolSession
import com.jetbrains.rider.model.dpaModel
import com.jetbrains.rider.projectView.solution
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * Sets the start mode (none when null), answers attaches, and reports itself ready.
 */
class Backend(project: Project, startMode: MonitoringStartMode?) {
  private val nextSessionId = AtomicInteger()
  val received = CopyOnWriteArrayList<String>()

  private fun report(message: String) {
    received.add(message)
    println("backend: $message")
  }

  init {
    val monitoring = MonitoringHost.getInstance(project).model
    val backend = DpaBackendModelHost.getInstance(project).model
    startMode?.let { project.solution.dpaModel.monitoringStartMode.set(it) }
    backend.processAttach.set { args ->
      report("attach $args")
      require(ProcessHandle.of(args.pid.toLong()).map { it.isAlive }.orElse(false)) { "no live process ${args.pid}" }
      val id = nextSessionId.incrementAndGet()
      val session = ProtocolSession(id).also { monitoring.sessions[id] = it }
      session.state.advise(Lifetime.Eternal) { report("session $id $it") }
      val listener = ProcessListener()
      listener.startNotified.advise(Lifetime.Eternal) { report("session $id started $it") }
      listener.processNotStarted.advise(Lifetime.Eternal) { report("session $id not started") }
      listener.processWillTerminate.advise(Lifetime.Eternal) { report("session $id will terminate, willBeDestroyed=$it") }
      listener.processTerminated.advise(Lifetime.Eternal) { report("session $id terminated with exit code $it") }
      AttachProcessResult(id, listener)
    }
    monitoring.activateSession.advise(Lifetime.Eternal) { report("activate session $it") }
    monitoring.discardSession.advise(Lifetime.Eternal) {
      monitoring.sessions.remove(it)
      report("discard session $it")
    }
    backend.monitoringReady.set(true)
  }
}
