package com.jetbrains.dpa.utils

import com.intellij.execution.process.BaseOSProcessHandler
import com.intellij.execution.process.ProcessHandler
import com.jetbrains.rider.run.ExternalConsoleProcessHandler

/**
 * Extension property to get the pid of a process handler, or null for unsupported handler types.
 */
val ProcessHandler.processId: Int?
  get() = when (this) {
    is BaseOSProcessHandler -> process.pid().toInt()
    is ExternalConsoleProcessHandler -> pid
    else -> null
  }
