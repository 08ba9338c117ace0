// Stand-in for the host's operating system enumeration, read from os.name.
package com.intellij.util.system

enum class OS {
  Windows, macOS, Linux, Other;

  companion object {
    @JvmField
    val CURRENT = System.getProperty("os.name").let {
      when {
        it.startsWith("Windows") -> Windows
        it.startsWith("Mac") -> macOS
        it.startsWith("Linux") -> Linux
        else -> Other
      }
    }
  }
}
