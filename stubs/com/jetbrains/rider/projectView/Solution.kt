// Stand-in for the host's solution access and its build configurations.
package com.jetbrains.rider.projectView

import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.Solution

val Project.solution: Solution get() = getService(Solution::class.java)

class SolutionConfigurationManager(project: Project) {
  val activeConfigurationAndPlatform: String = "Debug|Any CPU"

  companion object {
    @JvmStatic
    fun getInstance(project: Project) = project.getService(SolutionConfigurationManager::class.java)
  }
}
