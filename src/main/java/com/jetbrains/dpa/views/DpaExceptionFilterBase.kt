/*
 * Makes stack-trace links report each navigation. Frames are read from the copied text fragment,
 * and each link the base Rider filter creates is wrapped so that it calls a callback after
 * navigating.
 */
package com.jetbrains.dpa.views

import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.LightweightHighlighter
import com.jetbrains.rider.stacktrace.filters.RiderExceptionFilterBase
import com.jetbrains.rider.stacktrace.filters.RiderStacktraceFrame
import com.jetbrains.rider.stacktrace.filters.RiderStacktraceFrameBuffer

class DpaExceptionFilterBase(project: Project, private val onLinkNavigated: () -> Unit) : RiderExceptionFilterBase(project) {

  override fun getFramesIterator(copiedFragment: Document): Sequence<RiderStacktraceFrame> {
    return RiderStacktraceFrameBuffer(copiedFragment)
  }

  override fun createHyperlinkInfo(highlighter: LightweightHighlighter, frame: RiderStacktraceFrame): HyperlinkInfo? {
    // When the base filter gives no link for a frame, null is returned and no wrapper is made.
    return super.createHyperlinkInfo(highlighter, frame)?.let { hyperlinkInfo ->
      StatisticsHyperlinkInfo(hyperlinkInfo, onLinkNavigated)
    }
  }

  /**
   * All other HyperlinkInfo members delegate to the wrapped link.
   */
  class StatisticsHyperlinkInfo(private val hyperlinkInfo: HyperlinkInfo, private val onLinkNavigated: () -> Unit) :
    HyperlinkInfo by hyperlinkInfo {
    override fun navigate(project: Project) {
      hyperlinkInfo.navigate(project)
      // Runs only once the wrapped navigation has returned without throwing.
      onLinkNavigated()
    }
  }
}
