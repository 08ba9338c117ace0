/*
 * Builds a console view for detail text in which stack-trace frames become navigation links. Each
 * followed link also invokes the given callback, and the view is disposed when the lifetime
 * terminates.
 */
package com.jetbrains.dpa.views

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.impl.ConsoleViewUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.UiUtils
import com.intellij.openapi.util.Disposer
import com.intellij.psi.search.GlobalSearchScope
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.stacktrace.RiderStacktraceUtil

fun createDetailsConsoleView(lifetime: Lifetime, project: Project, onLinkNavigated: () -> Unit): ConsoleViewImpl {
  val scope = GlobalSearchScope.allScope(project)
  return ConsoleViewImpl(project, scope, false, false).apply {
    UiUtils.putUserData(this, RiderStacktraceUtil.RIDER_CONSOLE_VIEW_DATA_KEY, true)
    addMessageFilter(DpaExceptionFilterBase(project, onLinkNavigated))
    lifetime.onTermination { Disposer.dispose(this) }
    // Requesting the component creates the console editor
    component
    // The non-null assertion depends on the component request just above having created the
    // editor.
    with(editor!!) {
      ConsoleViewUtil.enableReplaceActionForConsoleViewEditor(this)
      settings.isCaretRowShown = false
      settings.isAnimatedScrolling = false
    }
    allowHeavyFilters()
  }
}
