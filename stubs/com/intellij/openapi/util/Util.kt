// Stand-in for the host's small utilities: typed keys, system information and disposal.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable

class Key<T>(val name: String) {
  override fun toString() = name

  companion object {
    @JvmStatic
    fun <T> create(name: String) = Key<T>(name)
  }
}

object SystemInfo {
  @JvmField
  val isWindows = System.getProperty("os.name").startsWith("Windows")
}

object Disposer {
  @JvmStatic
  fun dispose(disposable: Disposable) = disposable.dispose()
}
