// Stand-in for the host's process handling: handlers of started processes, their listeners and
// events, and the host's process information.
package com.intellij.execution.process

import com.intellij.openapi.util.Key
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ProcessEvent(val processHandler: ProcessHandler, val exitCode: Int = 0)

interface ProcessListener {
  fun startNotified(event: ProcessEvent) {}

  fun processNotStarted() {}

  fun processWillTerminate(event: ProcessEvent, willBeDestroyed: Boolean) {}

  fun processTerminated(event: ProcessEvent) {}
}

/**
 * Holds user data and listeners of one process; its subclasses report the end of the process.
 */
abstract class ProcessHandler {
  private val userData = ConcurrentHashMap<Key<*>, Any>()
  private val listeners = CopyOnWriteArrayList<ProcessListener>()

  @Suppress("UNCHECKED_CAST")
  fun <T> getUserData(key: Key<T>): T? = userData[key] as T?

  fun <T : Any> putUserData(key: Key<T>, value: T) {
    userData[key] = value
  }

  fun addProcessListener(listener: ProcessListener) {
    listeners.add(listener)
  }

  open fun startNotify() = listeners.forEach { it.startNotified(ProcessEvent(this)) }

  protected fun notifyProcessTerminated(exitCode: Int, willBeDestroyed: Boolean) {
    listeners.forEach { it.processWillTerminate(ProcessEvent(this), willBeDestroyed) }
    listeners.forEach { it.processTerminated(ProcessEvent(this, exitCode)) }
  }
}

/**
 * Handler of an OS process: once started, it reports the process's end with its exit code.
 */
open class BaseOSProcessHandler(val process: Process) : ProcessHandler() {
  @Volatile
  private var destroyed = false

  override fun startNotify() {
    super.startNotify()
    process.onExit().thenAccept { notifyProcessTerminated(it.exitValue(), destroyed) }
  }

  /**
   * This only marks the flag here, so processWillTerminate comes after exit. The platform's
   * version fires it at once with true.
   */
  fun destroyProcess() {
    destroyed = true
    process.destroy()
  }
}

class ProcessInfo(val pid: Int, val commandLine: String, val executableName: String, val args: String)
