// Stand-in for the host's stack-trace console key.
package com.jetbrains.rider.stacktrace

import com.intellij.openapi.util.Key

object RiderStacktraceUtil {
  @JvmField
  val RIDER_CONSOLE_VIEW_DATA_KEY = Key.create<Boolean>("RIDER_CONSOLE_VIEW_DATA_KEY")
}
