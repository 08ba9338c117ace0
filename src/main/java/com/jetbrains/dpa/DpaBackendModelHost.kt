package com.jetbrains.dpa

import com.intellij.openapi.project.Project
import com.jetbrains.rider.model.DpaBackendModel

/**
 * Holds the project's model of the .NET backend: its readiness and the attach call.
 */
class DpaBackendModelHost(project: Project) {
    /**
     * Setting monitoringReady to false makes startProtocolSession attach nothing, as the tests
     * show.
     */
    val model = DpaBackendModel()

    companion object {
        fun getInstance(project: Project): DpaBackendModelHost = project.getService(DpaBackendModelHost::class.java)
    }
}
