/*
 * Tests the processId extension on each kind of handler. An OS process handler gives its process's
 * pid, and an external console handler gives the pid it was built with. A debugger worker handler
 * gives null even when built with a pid.
 */
package com.jetbrains.dpa.utils

import com.intellij.execution.process.BaseOSProcessHandler
import com.jetbrains.dpa.start
import com.jetbrains.rider.debugger.DebuggerWorkerProcessHandler
import com.jetbrains.rider.run.ExternalConsoleProcessHandler
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ProcessHandlerTest {
  @Test
  fun `processId gives the pid of an OS process or an external console, else null`() {
    val process = start("sleep", "5")
    assertEquals(process.pid().toInt(), BaseOSProcessHandler(process).processId)
    assertEquals(4242, ExternalConsoleProcessHandler(4242).processId)
    assertNull(DebuggerWorkerProcessHandler(4242).processId)
    process.destroy()
  }
}
