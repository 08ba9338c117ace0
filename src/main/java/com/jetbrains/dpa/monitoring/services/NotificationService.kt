/*
 * Shows one fixed error notification in the "DPA" group to tell the user that profiling failed;
 * callers get the per-project instance through getInstance.
 */
package com.jetbrains.dpa.monitoring.services

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project

/**
 * Shows the plug-in's notifications in the project.
 */
class NotificationService(private val project: Project) {
    fun notifyProfilingError() {
        Notification("DPA", "Profiling failed", NotificationType.ERROR).notify(project)
    }

    companion object {
        fun getInstance(project: Project): NotificationService = project.getService(NotificationService::class.java)
    }
}
