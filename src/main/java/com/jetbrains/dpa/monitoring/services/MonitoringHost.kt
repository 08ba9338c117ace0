package com.jetbrains.dpa.monitoring.services

import com.intellij.openapi.project.Project
import com.jetbrains.rider.model.MonitoringModel

/**
 * Holds the project's monitoring model: the protocol sessions and their activation.
 */
class MonitoringHost(project: Project) {
    /**
     * The map is keyed by protocol session id, and the activate and discard signals carry that id.
     */
    val model = MonitoringModel()

    companion object {
        fun getInstance(project: Project): MonitoringHost = project.getService(MonitoringHost::class.java)
    }
}
