/*
 * Connects an IDE process handler to the DPA backend's monitoring for one process id.
 * startProtocolSession first checks three preconditions: the handler has not already been
 * processed, a monitoring mode is set and enabled, and the backend reports it is ready. It then
 * asks the backend to attach and returns a promise at once. On success, ProcessListenerAdapter
 * forwards the handler's lifecycle events to the backend's process listener, and the promise
 * resolves with the matching ProtocolSession from MonitoringHost. A failed precondition, a missing
 * session or a backend cancellation cancels the promise, while a backend fault sets an error on
 * it.
 */
package com.jetbrains.dpa.monitoring.sessions

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.jetbrains.dpa.DpaBackendModelHost
import com.jetbrains.dpa.DpaExtension
import com.jetbrains.dpa.monitoring.services.MonitoringHost
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseOnce
import com.jetbrains.rider.debugger.DebuggerWorkerProcessHandler
import com.jetbrains.rider.model.AttachProcessArgs
import com.jetbrains.rider.model.MonitoringStartMode
import com.jetbrains.rider.model.ProcessStartedArgs
import com.jetbrains.rider.model.ProtocolSession
import com.jetbrains.rider.model.dpaModel
import com.jetbrains.rider.projectView.SolutionConfigurationManager
import com.jetbrains.rider.projectView.solution
import org.jetbrains.concurrency.AsyncPromise

class ProtocolSessionFactory {
    /**
     * Translates each IntelliJ process callback into the matching signal on the rd model listener,
     * tagging start events with the monitored pid.
     */
    private class ProcessListenerAdapter(val pid: Int, val processListener: com.jetbrains.rider.model.ProcessListener) : ProcessListener {
        override fun processWillTerminate(event: ProcessEvent, willBeDestroyed: Boolean) {
            processListener.processWillTerminate.fire(willBeDestroyed)
        }

        override fun processTerminated(event: ProcessEvent) {
            // The exit code is forwarded as-is.
            processListener.processTerminated.fire(event.exitCode)
        }

        override fun startNotified(event: ProcessEvent) {
            val processHandler = event.processHandler
            // A worker pid is only available when the handler is a debugger worker handler; for
            // any other handler it is null.
            val workerPid = if (processHandler is DebuggerWorkerProcessHandler) processHandler.pid else null
            processListener.startNotified.fire(ProcessStartedArgs(pid, workerPid))
        }

        override fun processNotStarted() {
            processListener.processNotStarted.fire(Unit)
        }
    }

    companion object {
        fun startProtocolSession(lifetime: Lifetime,
                                 debug: Boolean,
                                 isAutoAttach: Boolean,
                                 pid: Int,
                                 attachOption: Boolean,
                                 processHandler: ProcessHandler,
                                 project: Project,
                                 logger: Logger): AsyncPromise<ProtocolSession> {
            // The promise is settled asynchronously, so callers must handle cancellation as a
            // normal outcome, not only success or error.
            val promise = AsyncPromise<ProtocolSession>()
            // A handler already marked as processed is skipped, so the same process is not
            // attached twice.
            if (processHandler.getUserData(DpaExtension.IS_PROCESSED_KEY) == true) {
                promise.cancel()
                return promise
            }
            val solutionConfigurationManager = SolutionConfigurationManager.getInstance(project)
            // The active configuration is read now, before the asynchronous attach, and sent along
            // with the request.
            val buildConfigurationId = solutionConfigurationManager.activeConfigurationAndPlatform
            val monitoringMode = project.solution.dpaModel.monitoringStartMode.valueOrNull
            // A mode that is not yet known (null) is treated the same as Disabled.
            if (monitoringMode == null || monitoringMode == MonitoringStartMode.Disabled) {
                logger.trace("monitoring is switched off")
                promise.cancel()
                return promise
            }
            // Only an explicit true allows the attach; null or false cancel it, and that case is
            // logged as a warning.
            if (DpaBackendModelHost.getInstance(project).model.monitoringReady.valueOrNull != true) {
                logger.warn("backend is not ready")
                promise.cancel()
                return promise
            }
            DpaBackendModelHost.getInstance(project).model.processAttach.start(lifetime, AttachProcessArgs(
                    buildConfigurationId, debug, true, attachOption, pid, null, isAutoAttach)).result.adviseOnce(lifetime) {
                when (it) {
                    is RdTaskResult.Success -> {
                        // Non-debug runs report start to the backend immediately with no worker
                        // pid; debug runs get it only through the adapter when the handler
                        // announces start.
                        if (!debug) it.value.processListener.startNotified.fire(ProcessStartedArgs(pid, null))
                        // The adapter is attached only after the attach succeeds, so handler
                        // events before this point are not forwarded.
                        processHandler.addProcessListener(ProcessListenerAdapter(pid, it.value.processListener))
                        // The session is looked up by the id the backend returned; if no session
                        // has that id, the promise is cancelled rather than failed.
                        val session = MonitoringHost.getInstance(project).model.sessions.get(it.value.sessionId)
                        if (session != null)
                            promise.setResult(session)
                        else promise.cancel()
                    }
                    is RdTaskResult.Fault -> {
                        logger.warn(it.error)
                        // The backend's fault is logged and also passed on as the promise's error,
                        // so callers can tell it apart from a cancellation.
                        promise.setError(it.error)
                    }
                    is RdTaskResult.Cancelled -> {
                        logger.info("DPA prepare for montioring was cancelled")
                        promise.cancel()
                    }
                }
            }
            return promise
        }
    }
}
