/*
 * Turns a started process into the project's active monitoring Session. processStarted asks
 * ProtocolSessionFactory for a protocol session promise, builds a Session around it, activates it
 * and ties its end to the handler's terminate events. Each session owns a nested lifetime, which
 * ends when the process terminates or when the Session can't be built. activeSession holds the
 * latest session, so each later start replaces it.
 */
package com.jetbrains.dpa.monitoring.services

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.jetbrains.dpa.DpaExtension
import com.jetbrains.dpa.monitoring.sessions.ProtocolSessionFactory
import com.jetbrains.dpa.monitoring.sessions.Session
import com.jetbrains.dpa.utils.processId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * Keeps a monitoring session for each started process and knows the active one.
 */
class SessionsController(private val project: Project) {
    val activeSession: IProperty<Session?> = Property(null)

    /**
     * Attaches the backend to the handler's process and makes its session the active one; the
     * session stops as the process ends.
     */
    fun processStarted(processHandler: ProcessHandler, mode: Session.Mode) {
        // A handler with no process id, such as a debugger worker handler, gets no session at all.
        val pid = processHandler.processId ?: return
        val lifetime = Lifetime.Eternal.createNested()
        val protocolSessionPromise = ProtocolSessionFactory.startProtocolSession(
                lifetime, mode == Session.Mode.Debug, true, pid, false, processHandler, project, logger)
        // The mark is set after the factory call, so it doesn't refuse this call; a later call on
        // the same handler gets a cancelled promise.
        processHandler.putUserData(DpaExtension.IS_PROCESSED_KEY, true)
        val session = try {
            Session(project, processHandler, protocolSessionPromise, pid, mode, lifetime, CoroutineScope(Dispatchers.IO))
        } catch (e: IllegalStateException) {
            logger.warn(e)
            // Ending the lifetime here releases what the factory bound to it, because no process
            // listener is added that would end it later.
            lifetime.terminate()
            return
        }
        activeSession.set(session)
        session.activate()
        processHandler.addProcessListener(object : ProcessListener {
            // processWillTerminate always comes before processTerminated, so the session stops
            // while its lifetime is still alive.
            override fun processWillTerminate(event: ProcessEvent, willBeDestroyed: Boolean) = session.stop(willBeDestroyed)

            override fun processTerminated(event: ProcessEvent) = lifetime.terminate()
        })
    }

    companion object {
        private val logger = Logger.getInstance(SessionsController::class.java)

        fun getInstance(project: Project): SessionsController = project.getService(SessionsController::class.java)
    }
}
