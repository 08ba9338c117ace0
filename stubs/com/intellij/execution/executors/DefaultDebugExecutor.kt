// Stand-in for the host's debug executor.
package com.intellij.execution.executors

object DefaultDebugExecutor {
  const val EXECUTOR_ID = "Debug"
}
