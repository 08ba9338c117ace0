// Stand-in for the host's profiler arguments.
package com.jetbrains.rider.diagnostics

import com.jetbrains.rider.diagnostics.dotnetSelfProfiling.DotnetSelfProfiler

data class ProfilerArgs(val snapshotKind: DotnetSelfProfiler.SnapshotKind)
