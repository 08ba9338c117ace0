/*
 * Runs one memory-profiling pass over a given process and hands the resulting snapshot to
 * dotMemory. start() runs on the EDT: it shows the dotMemory tool window, raises isUnderProfiling
 * and launches an IO job that asks the self-profiler runner for a memory snapshot. If a snapshot
 * file comes back, a second coroutine returns to the EDT and either reveals the file or imports it
 * into dotMemory, waiting for dotMemory to start first when needed. The flag drops when the
 * profiling job completes, so it covers profiling but not the later import step.
 */
package com.jetbrains.dpa.monitoring.sessions

import com.intellij.ide.actions.RevealFileAction
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.dpa.monitoring.services.NotificationService
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseUntil
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rider.diagnostics.ProfilerArgs
import com.jetbrains.rider.diagnostics.dotnetSelfProfiling.DotnetSelfProfiler
import com.jetbrains.rider.diagnostics.dotnetSelfProfiling.DotnetSelfProfilerRunner
import com.jetbrains.rider.diagnostics.dotnetSelfProfiling.ProfiledProcessInfo
import com.jetbrains.rider.model.dotMemoryHost
import com.jetbrains.rider.projectView.solution
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

class MemoryProfilingSession(private val lifetime: Lifetime,
                               private val project: Project,
                               private val pid: Int,
                               private val processName: String?) {
    companion object {
        private val logger = Logger.getInstance(MemoryProfilingSession::class.java)
    }

    /**
     * True from start() until the profiling job ends, whether it succeeds, fails or is cancelled
     * through the lifetime.
     */
    val isUnderProfiling: IProperty<Boolean> = Property(false)

    /**
     * Holds the most recently launched profiling job; the completion handler attached to it is
     * what lowers the flag.
     */
    @Volatile
    private var profilingJob: Job? = null

    fun start() {
        logger.trace("start pid:$pid")

        // Throws off the EDT, which also keeps the check-and-set of isUnderProfiling below from
        // racing with another caller.
        ThreadingAssertions.assertEventDispatchThread()

        // A second start while busy fails fast rather than queueing another snapshot.
        if (isUnderProfiling.value) {
            throw IllegalArgumentException("is already under profiling")
        }

        // A null tool window means no dotMemory UI, so the snapshot is later revealed as a file
        // rather than imported; the same flag is also passed to the runner.
        val dotMemoryToolWindow = ToolWindowManager.getInstance(project).getToolWindow("dotMemory")
        val noDotMemory = dotMemoryToolWindow == null
        dotMemoryToolWindow?.show()

        // Raised here on the EDT, so a second start that comes before the job runs is rejected.
        isUnderProfiling.value = true
        profilingJob = lifetime.launch(Dispatchers.IO) {
            val snapshotPath: File? = try {
                // Blocks this IO coroutine until the profiler finishes; a null process name is
                // reported as "noname", and a null result means no snapshot, so nothing more
                // happens.
                DotnetSelfProfilerRunner.startProfiling(
                    if (processName == null) ProfiledProcessInfo("noname", pid) else ProfiledProcessInfo(processName, pid),
                    ProfilerArgs(DotnetSelfProfiler.SnapshotKind.Memory),
                    MutableStateFlow(project), null, noDotMemory
                ) { }
            } catch (t: Throwable) {
                // A failure only triggers a notification; the job then ends normally, so the
                // completion handler still clears the flag.
                NotificationService.getInstance(project).notifyProfilingError()
                return@launch
            }

            if (snapshotPath != null) {
                lifetime.launch(Dispatchers.EDT) {
                    if (noDotMemory) {
                        RevealFileAction.openFile(snapshotPath)
                    } else {
                        // Both a null and a false value count as not started, which leads to the
                        // wait branch.
                        if (project.solution.dotMemoryHost.appStarted.valueOrNull == true) {
                            logger.trace("memorySnapshot import pid:$pid")
                            project.solution.dotMemoryHost.importWorkspace.fire(snapshotPath.path)
                        } else {
                            logger.trace("waiting for dotMemoryHost.modelConnected pid:$pid")
                            // Imports the snapshot once dotMemory has started; returning true stops listening
                            project.solution.dotMemoryHost.appStarted.adviseUntil(lifetime) {
                                // False values skip the import and keep the subscription alive;
                                // the first true imports exactly once, and the lifetime ends the
                                // wait if dotMemory never starts.
                                if (it) {
                                    logger.trace("memorySnapshot import pid:$pid snapshotPath")
                                    project.solution.dotMemoryHost.importWorkspace.fire(snapshotPath.path)
                                }

                                it
                            }
                        }
                    }
                }
            }
        }

        // Registered after launch; if the job has already finished, the handler runs immediately,
        // so the flag cannot stay stuck at true.
        profilingJob?.invokeOnCompletion {
            isUnderProfiling.value = false
        }
    }

}
