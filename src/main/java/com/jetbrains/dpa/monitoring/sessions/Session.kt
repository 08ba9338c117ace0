/*
 * Tracks one monitored process and tells a protocol session which profiling actions it may
 * currently offer. The monitoring start mode and UI activation drive a small state machine through
 * updateState, while any change of state, profiling flags or canStop calls setState, which waits
 * for the protocol session and writes a fresh ProtocolSessionState. Background coroutines detect
 * the runtime kind and, on Linux, refresh process info. stop ends the nested lifetime, which drops
 * every subscription and the child profiling sessions, then publishes a final state.
 */
package com.jetbrains.dpa.monitoring.sessions

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.impl.ProcessListUtil
import com.intellij.ide.ActivityTracker
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import com.intellij.util.system.OS
import com.jetbrains.dpa.monitoring.ProcessInfo
import com.jetbrains.dpa.monitoring.services.MonitoringHost
import com.jetbrains.dpa.monitoring.services.SessionsController
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.IOptPropertyView
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseUntil
import com.jetbrains.rd.util.reactive.hasTrueValue
import com.jetbrains.rd.util.reactive.map
import com.jetbrains.rider.debugger.attach.util.getAvailableRuntimes
import com.jetbrains.rider.model.DesktopClrRuntime
import com.jetbrains.rider.model.GenericCoreClrRuntime
import com.jetbrains.rider.model.MonitoringStartMode
import com.jetbrains.rider.model.MonoRuntime
import com.jetbrains.rider.model.ProtocolSession
import com.jetbrains.rider.model.ProtocolSessionState
import com.jetbrains.rider.model.UwpCoreClrRuntime
import com.jetbrains.rider.model.dpaModel
import com.jetbrains.rider.projectView.solution
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.concurrency.AsyncPromise

class Session(
        private val project: Project,
        private val processHandler: ProcessHandler,
        private val protocolSessionPromise: AsyncPromise<ProtocolSession>,
        val pid: Int,
        val mode: Mode,
        lifetime: Lifetime,
        coroutineScope: CoroutineScope
) {
    enum class Mode {
        Run,
        Debug
    }

    enum class State {
        Disabled,
        Ready,
        Paused,
        Stopped
    }

    enum class ApplicationKind {
        NetCore,
        NetFramework,
        Mono,
        Native
    }

    /**
     * Only Ready makes any availability check below true, so nothing is offered while Disabled,
     * Paused or Stopped.
     */
    private val state: IProperty<State> = Property(State.Disabled)
    val isRunning: IPropertyView<Boolean> = state.map { it == State.Ready }

    /**
     * Stays false until the UI shows the session; updateState treats the session as inactive until
     * then.
     */
    val uiActivated: IProperty<Boolean> = Property(false)
    /**
     * Starts as Native, so stack traces, memory and sampling are reported unavailable until
     * detectApplicationKind finds a managed runtime; the same property is handed to
     * PerformanceProfilingSession.
     */
    private val applicationKindProperty = Property(ApplicationKind.Native)

    /**
     * Owns every advise made in init and both child profiling sessions; stop terminates it.
     */
    private val processingLifetimeDefinition: LifetimeDefinition

    val isAllowedToStart: IOptPropertyView<Boolean>

    val processInfoProperty: IProperty<ProcessInfo>

    val memoryProfilingSession: MemoryProfilingSession
    val performanceProfilingSession: PerformanceProfilingSession

    /**
     * Profiling of either kind blocks offering any other action.
     */
    private fun isProfilingRunning() =
            memoryProfilingSession.isUnderProfiling.value || performanceProfilingSession.isUnderProfiling.value

    private fun isStackTraceCollectingAvailable(): Boolean {
        if (state.value != State.Ready) return false
        if (isProfilingRunning()) return false
        // Stack trace collection is offered for .NET Core only.
        if (applicationKindProperty.value != ApplicationKind.NetCore) return false
        return true
    }

    private fun isMemoryProfilingAvailable(): Boolean {
        if (state.value != State.Ready) return false
        if (isProfilingRunning()) return false
        // Mono and Native fall through to false; both .NET Core and .NET Framework are accepted.
        when (applicationKindProperty.value) {
            ApplicationKind.NetCore -> {}
            ApplicationKind.NetFramework -> {}
            else -> return false
        }

        return true
    }

    private fun isSamplingProfilingAvailable(): Boolean {
        if (state.value != State.Ready) return false
        if (isProfilingRunning()) return false
        // Same runtime rule as memory profiling.
        when (applicationKindProperty.value) {
            ApplicationKind.NetCore -> {}
            ApplicationKind.NetFramework -> {}
            else -> return false
        }
        return true
    }

    private fun isTimelineProfilingAvailable(): Boolean {
        if (state.value != State.Ready) return false
        if (isProfilingRunning()) return false
        // On Windows any kind passes; elsewhere only NetCore, e.g. a Mono app is allowed on
        // Windows but not on Linux.
        if (!SystemInfo.isWindows && applicationKindProperty.value != ApplicationKind.NetCore) return false
        return true
    }

    init {
        logger.trace("init processHandler:$processHandler pid:$pid mode:$mode")
        val solution = project.solution
        val dpaModel = solution.dpaModel
        processingLifetimeDefinition = lifetime.createNested().apply {
            id = "session processing for processHandler:$processHandler pid:$pid"
        }

        // Evaluated once, from the start mode present at construction; a missing value gives
        // false, and OnDebug with a Run session also gives false.
        isAllowedToStart = OptProperty(
            when (dpaModel.monitoringStartMode.valueOrNull) {
                MonitoringStartMode.Disabled -> false
                MonitoringStartMode.Always -> true
                MonitoringStartMode.OnDebug -> mode == Mode.Debug
                else -> false
            }
        )

        // Construction fails outright when process details can't be read.
        val initialProcessInfo = ProcessInfo.create(pid)
                ?: throw IllegalStateException("Failed to collect process information for $pid")

        processInfoProperty = Property(initialProcessInfo)

        memoryProfilingSession =
                MemoryProfilingSession(processingLifetimeDefinition, project, pid, initialProcessInfo.processName)
        performanceProfilingSession =
                PerformanceProfilingSession(
                        processingLifetimeDefinition,
                        project,
                        pid,
                        initialProcessInfo.processName,
                        applicationKindProperty
                )

        // Each flag change republishes the availability flags so the protocol side stays current.
        memoryProfilingSession.isUnderProfiling.advise(processingLifetimeDefinition) { setState() }
        performanceProfilingSession.isUnderProfiling.advise(processingLifetimeDefinition) { setState() }
        performanceProfilingSession.canStop.advise(processingLifetimeDefinition) { setState() }
        // Property advise also fires with the current value, so the initial state is published
        // once the protocol session resolves.
        state.advise(processingLifetimeDefinition) { setState() }

        dpaModel.monitoringStartMode.advise(processingLifetimeDefinition) { startMode ->
            logger.trace("model.startMode changed  state:${state.value} processHandler:$processHandler pid:$pid mode:$startMode")
            updateState(startMode, uiActivated.value)
        }

        // adviseUntil stops listening when the handler returns true, so only the first activation
        // is acted on; later start-mode changes still arrive through the advise above.
        uiActivated.adviseUntil(processingLifetimeDefinition) { isUiActivated ->
            logger.trace("uiActivated changed processHandler:$processHandler pid:$pid mode:${uiActivated}")
            updateState(dpaModel.monitoringStartMode.valueOrNull, isUiActivated)

            // stop listening once the UI has been activated
            isUiActivated
        }

        // Both tasks run under the outer lifetime and start only if monitoring was allowed at
        // construction.
        if (isAllowedToStart.hasTrueValue) {
            coroutineScope.launch { detectApplicationKind(lifetime) }

            if (OS.CURRENT == OS.Linux) {
                coroutineScope.launch { fixProcessInfoOnLinux(lifetime) }
            }
        }
    }

    private suspend fun detectApplicationKind(lifetime: Lifetime) {
        // If listing fails or the pid is absent, a placeholder with empty strings is used so
        // runtime detection can still be tried.
        val processInfo = try {
            ProcessListUtil.getProcessList().firstOrNull { it.pid == pid }
        } catch (e: Throwable) {
            logger.warn("Unable to get process list", e)

            null
        } ?: com.intellij.execution.process.ProcessInfo(pid, "", "", "").also {
            logger.warn("Unable to find process $pid")
        }

        // Retries every 5 seconds after an error or a Native result, ending once a managed runtime
        // is found, the lifetime ends or starting is no longer allowed.
        while (lifetime.isAlive && isAllowedToStart.valueOrNull == true) {
            val runtimes = try {
                processInfo.getAvailableRuntimes(project)
            } catch (e: Throwable) {
                logger.warn(e)

                delay(5000)

                continue
            }

            // Checks run in priority order: a process showing both a desktop CLR and a Core
            // runtime is classed as NetFramework.
            applicationKindProperty.value = when {
                runtimes.any { it is DesktopClrRuntime } -> ApplicationKind.NetFramework
                runtimes.any { it is GenericCoreClrRuntime || it is UwpCoreClrRuntime } -> ApplicationKind.NetCore
                runtimes.any { it is MonoRuntime } -> ApplicationKind.Mono
                else -> ApplicationKind.Native
            }
            setState()

            if (applicationKindProperty.value == ApplicationKind.Native) {
                delay(5000)
            } else {
                // Prompts the IDE to refresh action state now that managed actions may be
                // available.
                ActivityTracker.getInstance().inc()
                break
            }
        }
    }

    private suspend fun fixProcessInfoOnLinux(lifetime: Lifetime) {
        try {
            val attemptsCount = 10

            // The range 0..10 is inclusive, so up to 11 reads with 500 ms pauses, about 5.5
            // seconds; the first command line that differs from the stored one replaces it and
            // ends polling.
            fixing@ for (i in 0..attemptsCount) {
                if (lifetime.isNotAlive || isAllowedToStart.valueOrNull != true) return

                // A null result throws here, which the catch below logs, ending the polling.
                val processInfo = ProcessInfo.create(pid)!!

                if (processInfoProperty.value.commandLine != processInfo.commandLine) {
                    processInfoProperty.set(processInfo)
                    break@fixing
                }

                delay(500)
            }
        } catch (e: Throwable) {
            logger.warn(e)
        }
    }

    private fun updateState(startMode: MonitoringStartMode?, uiActivated: Boolean) {
        // A null allowance matches no branch below, so the state is left unchanged.
        val shouldBeActive = if (uiActivated) isAllowedToStart.valueOrNull else false

        logger.trace("shouldBeActive:$shouldBeActive state:${state.value} processHandler:$processHandler pid:$pid mode:$startMode uiActivated: $uiActivated")

        // Transitions: Disabled to Ready, Paused to Ready, Ready to Paused; Stopped is never left,
        // and startMode is used only for logging.
        if (state.value == State.Disabled && shouldBeActive == true) {
            start()
        } else if (state.value == State.Paused && shouldBeActive == true) {
            restart()
            state.set(State.Ready)
        } else if (state.value == State.Ready && shouldBeActive == false) {
            pause()
            state.set(State.Paused)
        }
    }

    private fun start() {
        logger.trace("start state:${state.value} processHandler:$processHandler pid:$pid")
        state.set(State.Ready)
        logger.trace("after initialization state:${state.value} processHandler:$processHandler pid:$pid")
    }

    /**
     * The lifetime is terminated first, detaching the state advise, so setState is called
     * explicitly to publish the Stopped flags.
     */
    fun stop(willBeDestroyed: Boolean) {
        logger.trace("stop state:${state.value} processHandler:$processHandler pid:$pid")
        processingLifetimeDefinition.terminate()
        state.set(State.Stopped)
        setState()
    }

    private fun pause() {
    }

    private fun restart() {

    }

    fun activate() {
        // Fires only if this session is still the active one when the protocol session becomes
        // available.
        protocolSessionPromise.onSuccess { protocolSession ->
            if (SessionsController.getInstance(project).activeSession.value == this) {
                MonitoringHost.getInstance(project).model.activateSession.fire(protocolSession.mediatorSessionId)
            }
        }
    }

    fun discard() {
        // Waits for the protocol session, then asks the host to discard it by mediator id.
        protocolSessionPromise.onSuccess { protocolSession ->
            MonitoringHost.getInstance(project).model.discardSession.fire(protocolSession.mediatorSessionId)
        }
    }

    private fun setState() {
        // Flags are computed when the handler runs, so they reflect the state at that moment
        // rather than at the call.
        protocolSessionPromise.onSuccess { protocolSession ->
            protocolSession.state.set(
                    ProtocolSessionState(
                            isStackTraceCollectingAvailable(),
                            isMemoryProfilingAvailable(),
                            isSamplingProfilingAvailable(),
                            isTimelineProfilingAvailable(),
                            performanceProfilingSession.canStop.value
                    )
            )
        }
    }

    companion object {
        private val logger = Logger.getInstance(Session::class.java)
    }
}
