package com.jetbrains.dpa.monitoring.sessions

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property

/**
 * Performance profiling of process pid; isUnderProfiling is true while it runs, and canStop while
 * it can be stopped.
 */
class PerformanceProfilingSession(private val lifetime: Lifetime,
                                  private val project: Project,
                                  private val pid: Int,
                                  private val processName: String?,
                                  private val applicationKindProperty: IPropertyView<Session.ApplicationKind>) {
    /**
     * Both start false, so a new session is neither profiling nor stoppable.
     */
    val isUnderProfiling: IProperty<Boolean> = Property(false)

    val canStop: IPropertyView<Boolean> = Property(false)
}
