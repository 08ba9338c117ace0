// Stand-in for the host's handler of a process run under its debugger worker.
package com.jetbrains.rider.debugger

import com.intellij.execution.process.ProcessHandler

class DebuggerWorkerProcessHandler(val pid: Int?) : ProcessHandler()
