// Stand-in for the host's .NET exception filter: the frames of a .NET stack trace, and links to
// the files that they name.
package com.jetbrains.rider.stacktrace.filters

import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.execution.filters.OpenFileHyperlinkInfo
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.LightweightHighlighter

/**
 * One frame; [range] is its location (`File.cs:line 42`), or its method when it names no file.
 */
class RiderStacktraceFrame(val range: IntRange, val method: String, val file: String?, val line: Int)

/**
 * The frames in a text, such as `   at Ns.Type.Method(int x) in /src/File.cs:line 42`.
 */
class RiderStacktraceFrameBuffer(document: Document) : Sequence<RiderStacktraceFrame> {
  private val frames = FRAME.findAll(document.text).map { match ->
    val (method, file, line) = match.destructured
    val location = match.groups[2]?.let { it.range.first..match.groups[3]!!.range.last }
    RiderStacktraceFrame(location ?: match.groups[1]!!.range, method, file.ifEmpty { null }, line.toIntOrNull() ?: 0)
  }

  override fun iterator() = frames.iterator()

  private companion object {
    val FRAME = Regex("""(?m)^[ \t]*at (\S.*?)(?: in (.+):line (\d+))?[ \t\r]*$""")
  }
}

abstract class RiderExceptionFilterBase(protected val project: Project) : Filter {
  abstract fun getFramesIterator(copiedFragment: Document): Sequence<RiderStacktraceFrame>

  /**
   * A link that opens the frame's file at its line, or null when the frame names no file.
   */
  open fun createHyperlinkInfo(highlighter: LightweightHighlighter, frame: RiderStacktraceFrame): HyperlinkInfo? =
    frame.file?.let { OpenFileHyperlinkInfo(it, frame.line) }

  override fun applyFilter(line: String, entireLength: Int): Filter.Result? {
    val lineStart = entireLength - line.length
    val items = getFramesIterator(Document(line)).mapNotNull { frame ->
      val highlighter = LightweightHighlighter(frame.range.first, frame.range.last + 1)
      createHyperlinkInfo(highlighter, frame)?.let {
        Filter.ResultItem(lineStart + highlighter.startOffset, lineStart + highlighter.endOffset, it)
      }
    }.toList()
    return if (items.isEmpty()) null else Filter.Result(items)
  }
}
