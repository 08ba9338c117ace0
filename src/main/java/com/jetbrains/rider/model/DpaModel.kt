/*
 * Declares the models shared with the .NET backend: the monitoring start mode, the attach call
 * that returns a session id with a listener of process signals, the map of protocol sessions with
 * their activate and discard signals, and a tree grid with a button. Each solution's DpaModel is
 * created on first access.
 */
package com.jetbrains.rider.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.framework.RdCall
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Signal
import java.util.concurrent.ConcurrentHashMap

/**
 * Protocol models shared with the .NET backend.
 */
enum class MonitoringStartMode {
    Disabled,
    Always,
    OnDebug
}

class DpaModel {
    val monitoringStartMode: IOptProperty<MonitoringStartMode> = OptProperty()
}

/**
 * The model is stored under the one name "dpaModel", so each access on one solution gives back the
 * same DpaModel.
 */
val Solution.dpaModel: DpaModel get() = getOrCreateExtension("dpaModel", ::DpaModel)

data class ProtocolSessionState(
        val isStackTraceCollectingAvailable: Boolean,
        val isMemoryProfilingAvailable: Boolean,
        val isSamplingProfilingAvailable: Boolean,
        val isTimelineProfilingAvailable: Boolean,
        val canStopPerformanceProfiling: Boolean
)

class ProtocolSession(val mediatorSessionId: Int) {
    val state: IOptProperty<ProtocolSessionState> = OptProperty()
}

data class AttachProcessArgs(
        val configurationAndPlatform: String?,
        val isDebug: Boolean,
        val isMonitoring: Boolean,
        val attachOption: Boolean,
        val pid: Int,
        val workerPid: Int?,
        val isAutoAttach: Boolean
)

data class ProcessStartedArgs(val pid: Int, val workerPid: Int?)

class ProcessListener {
    val processWillTerminate = Signal<Boolean>()
    /**
     * processTerminated carries the process's exit code, and processWillTerminate carries the
     * willBeDestroyed flag.
     */
    val processTerminated = Signal<Int>()
    val startNotified = Signal<ProcessStartedArgs>()
    val processNotStarted = Signal<Unit>()
}

class AttachProcessResult(val sessionId: Int, val processListener: ProcessListener)

class DpaBackendModel {
    /**
     * When this is false, ProtocolSessionFactory sends no attach call.
     */
    val monitoringReady: IOptProperty<Boolean> = OptProperty()
    val processAttach = RdCall<AttachProcessArgs, AttachProcessResult>()
}

class MonitoringModel {
    /**
     * Keyed by the session id that the attach call returns; discarding a session removes its
     * entry.
     */
    val sessions = ConcurrentHashMap<Int, ProtocolSession>()
    val activateSession = Signal<Int>()
    val discardSession = Signal<Int>()
}

/**
 * A tree grid with a button drawn over its selected row.
 */
class BeGridWithAiButtonWrapper(
        val treeGrid: BeControl?,
        val button: BeControl,
        val cellTopMargin: Int,
        val cellBottomMargin: Int
) : BeControl()
