// The example: it plays the host IDE for one run of the command line given, and nothing more.
package standin

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.process.BaseOSProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.dpa.DpaExtension
import com.jetbrains.dpa.monitoring.services.SessionsController
import com.jetbrains.dpa.views.GridWithAiButtonWrapperViewControl
import com.jetbrains.dpa.views.createDetailsConsoleView
import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.rd.ui.bindable.ViewBinders
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseUntil
import com.jetbrains.rider.model.BeGridWithAiButtonWrapper
import com.jetbrains.rider.model.MonitoringStartMode
import com.jetbrains.rider.model.dotMemoryHost
import com.jetbrains.rider.projectView.solution
import java.awt.EventQueue
import java.awt.GraphicsEnvironment
import java.util.concurrent.CountDownLatch
import javax.swing.JFrame
import javax.swing.JSplitPane

/**
 * Runs the command as a run configuration (start mode from -DstartMode, Always by default), takes
 * one memory snapshot once its session is Ready, and waits for the process to end.
 */
fun main(args: Array<String>) {
  require(args.isNotEmpty()) { "give the command line to run" }
  // Project is an interface in the IntelliJ Platform, so a real project cannot be created with a
  // plain constructor call as this stub allows.
  val project = Project()
  val lifetime = Lifetime.Eternal.createNested()
  Backend(project, MonitoringStartMode.valueOf(System.getProperty("startMode", "Always")))
  ToolWindowManager.getInstance(project).registerToolWindow("dotMemory")
  project.solution.dotMemoryHost.importWorkspace.advise(lifetime) { println("memory profiler: imported $it") }
  project.solution.dotMemoryHost.appStarted.set(true)

  val process = ProcessBuilder(*args).redirectErrorStream(true).start()
  val handler = BaseOSProcessHandler(process)
  // As the host does for a run: the handler is start-notified, then its listeners are told.
  handler.startNotify()
  DpaExtension().processStarted("Run", ExecutionEnvironment(project), handler)
  val ended = CountDownLatch(1)
  handler.addProcessListener(object : ProcessListener {
    override fun processTerminated(event: ProcessEvent) = ended.countDown()
  })

  val session = SessionsController.getInstance(project).activeSession.value
  session?.isRunning?.adviseUntil(lifetime) { ready ->
    if (ready) EventQueue.invokeLater { session.memoryProfilingSession.start() }
    ready
  }
  session?.uiActivated?.set(true)

  val rows = Property(listOf<String>())
  var console: ConsoleViewImpl? = null
  var frame: JFrame? = null
  if (!GraphicsEnvironment.isHeadless()) EventQueue.invokeAndWait {
    val view = createDetailsConsoleView(lifetime, project) { println("link followed") }
    console = view
    ViewBinders.register(BeGridWithAiButtonWrapper::class.java, GridWithAiButtonWrapperViewControl())
    val grid = BeGridWithAiButtonWrapper(BeTreeGrid(rows), BeButton("AI"), 2, 2).getView(lifetime)
    frame = JFrame("Monitoring ${args.joinToString(" ")}").apply {
      contentPane = JSplitPane(JSplitPane.VERTICAL_SPLIT, view.component, grid).apply { resizeWeight = 0.6 }
      setSize(900, 600)
      isVisible = true
    }
  }
  process.inputStream.bufferedReader().forEachLine { line ->
    println("process: $line")
    rows.value += line
    console?.print("$line\n", ConsoleViewContentType.NORMAL_OUTPUT)
  }
  ended.await()
  lifetime.terminate()
  frame?.dispose()
}
