// Stand-in for the host's console filters and the links they give.
package com.intellij.execution.filters

import com.intellij.openapi.project.Project

/**
 * Finds links in one line of console text; [entireLength] is the console's length up to the end
 * of that line, so the offsets it gives are the console's.
 */
interface Filter {
  fun applyFilter(line: String, entireLength: Int): Result?

  class ResultItem(val highlightStartOffset: Int, val highlightEndOffset: Int, val hyperlinkInfo: HyperlinkInfo?)

  class Result(val resultItems: List<ResultItem>)
}

fun interface HyperlinkInfo {
  fun navigate(project: Project)
}

/**
 * Opens a file at a line; the stand-in prints it, as the host has no editor here.
 */
class OpenFileHyperlinkInfo(val path: String, val line: Int) : HyperlinkInfo {
  override fun navigate(project: Project) = println("open $path:$line")
}
