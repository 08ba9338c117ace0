// Stand-in for the host's listener of run and debug executions.
package com.intellij.execution

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment

interface ExecutionListener {
  fun processStarted(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler) {}
}
