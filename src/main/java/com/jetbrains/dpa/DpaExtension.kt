/*
 * Turns each run or debug process start into a monitoring session. processStarted picks the
 * session mode from the executor id and hands the handler to the project's SessionsController.
 */
package com.jetbrains.dpa

import com.intellij.execution.ExecutionListener
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.util.Key
import com.jetbrains.dpa.monitoring.services.SessionsController
import com.jetbrains.dpa.monitoring.sessions.Session

/**
 * The plug-in's start: the host calls it for each run or debug process it has started.
 */
class DpaExtension : ExecutionListener {
    override fun processStarted(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler) {
        // Only the debug executor's id gives Debug; any other id is treated as Run.
        val mode = if (executorId == DefaultDebugExecutor.EXECUTOR_ID) Session.Mode.Debug else Session.Mode.Run
        SessionsController.getInstance(env.project).processStarted(handler, mode)
    }

    companion object {
        /**
         * SessionsController sets this on a handler once it has asked for the handler's protocol
         * session.
         */
        val IS_PROCESSED_KEY: Key<Boolean> = Key.create("DPA_IS_PROCESSED")
    }
}
