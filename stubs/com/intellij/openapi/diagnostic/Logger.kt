// Stand-in for the host's logger: writes to stderr; trace only with -Dtrace=true.
package com.intellij.openapi.diagnostic

class Logger(private val category: String) {
  fun trace(message: String) {
    if (java.lang.Boolean.getBoolean("trace")) log("TRACE", message, null)
  }

  fun info(message: String) = log("INFO", message, null)

  fun warn(message: String, t: Throwable? = null) = log("WARN", message, t)

  fun warn(t: Throwable) = log("WARN", t.toString(), null)

  /**
   * Prints only the throwable's toString, not the stack trace the platform's logger writes.
   */
  private fun log(level: String, message: String, t: Throwable?) =
    System.err.println("$level [$category] $message" + (t?.let { " ($it)" } ?: ""))

  companion object {
    @JvmStatic
    fun getInstance(c: Class<*>) = Logger(c.simpleName)
  }
}
