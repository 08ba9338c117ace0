// Stand-in for the host's console view: a Swing text area whose printed lines are run through its
// filters, keeping the links that they give.
package com.intellij.execution.impl

import com.intellij.execution.filters.Filter
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope
import java.awt.BorderLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea

/**
 * scope, viewer and usePredefinedMessageFilter are ignored here. The platform's console uses them.
 */
class ConsoleViewImpl(
  private val project: Project,
  scope: GlobalSearchScope,
  viewer: Boolean,
  usePredefinedMessageFilter: Boolean
) : JPanel(BorderLayout()), Disposable {
  private val filters = ArrayList<Filter>()
  private val text = StringBuilder()
  val hyperlinks = ArrayList<Filter.ResultItem>()
  var editor: Editor? = null
    private set
  var isDisposed = false
    private set

  /**
   * Creates the editor on first use.
   */
  val component: JPanel
    get() {
      if (editor == null) editor = Editor(JTextArea().apply {
        isEditable = false
        addMouseListener(object : MouseAdapter() {
          override fun mouseClicked(e: MouseEvent) = navigateTo(viewToModel2D(e.point))
        })
        this@ConsoleViewImpl.add(JScrollPane(this))
      })
      return this
    }

  fun addMessageFilter(filter: Filter) {
    filters.add(filter)
  }

  /**
   * This is empty here. The platform's version allows heavy filters to run.
   */
  fun allowHeavyFilters() {}

  /**
   * Appends the text and runs the filters over each line that it completes.
   */
  fun print(printed: String, contentType: ConsoleViewContentType) = synchronized(text) {
    var lineStart = text.lastIndexOf("\n") + 1
    text.append(printed)
    editor?.contentComponent?.append(printed)
    while (true) {
      val lineEnd = text.indexOf("\n", lineStart).takeIf { it >= 0 } ?: break
      filters.forEach { hyperlinks += it.applyFilter(text.substring(lineStart, lineEnd + 1), lineEnd + 1)?.resultItems.orEmpty() }
      lineStart = lineEnd + 1
    }
  }

  /**
   * Follows the link at the offset, as a click there does.
   */
  fun navigateTo(offset: Int) {
    hyperlinks.firstOrNull { offset in it.highlightStartOffset until it.highlightEndOffset }?.hyperlinkInfo?.navigate(project)
  }

  override fun dispose() {
    isDisposed = true
    removeAll()
    editor = null
  }
}

object ConsoleViewUtil {
  @JvmStatic
  fun enableReplaceActionForConsoleViewEditor(editor: Editor) {}
}
