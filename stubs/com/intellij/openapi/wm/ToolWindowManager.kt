// Stand-in for the host's tool windows; the host registers them.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

class ToolWindow(val id: String) {
  /**
   * Does nothing, whereas the platform's tool window becomes visible.
   */
  fun show() {}
}

class ToolWindowManager(project: Project) {
  private val toolWindows = ConcurrentHashMap<String, ToolWindow>()

  fun registerToolWindow(id: String) = ToolWindow(id).also { toolWindows[id] = it }

  fun getToolWindow(id: String): ToolWindow? = toolWindows[id]

  companion object {
    @JvmStatic
    fun getInstance(project: Project) = project.getService(ToolWindowManager::class.java)
  }
}
