// Stand-in for the host's .NET models: the runtime kinds found in a process, and the memory
// profiler's host model.
package com.jetbrains.rider.model

import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Signal

sealed class DotNetRuntime

class DesktopClrRuntime : DotNetRuntime()
class GenericCoreClrRuntime : DotNetRuntime()
class UwpCoreClrRuntime : DotNetRuntime()
class MonoRuntime : DotNetRuntime()

class DotMemoryHostModel {
  val appStarted = OptProperty<Boolean>()
  val importWorkspace = Signal<String>()
}

val Solution.dotMemoryHost: DotMemoryHostModel get() = getOrCreateExtension("dotMemoryHost", ::DotMemoryHostModel)
