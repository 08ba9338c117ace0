// Stand-in for the host's handler of a process run in an external console.
package com.jetbrains.rider.run

import com.intellij.execution.process.ProcessHandler

class ExternalConsoleProcessHandler(val pid: Int) : ProcessHandler()
