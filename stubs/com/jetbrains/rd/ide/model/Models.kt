// Stand-in for the host's protocol models: the solution, which holds the extension models, and
// the lightweight highlighter, a range of text offsets.
package com.jetbrains.rd.ide.model

import com.intellij.openapi.project.Project

class Solution(project: Project) {
  private val extensions = HashMap<String, Any>()

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getOrCreateExtension(name: String, create: () -> T): T =
    synchronized(extensions) { extensions.getOrPut(name, create) as T }
}

data class LightweightHighlighter(val startOffset: Int, val endOffset: Int)
