package com.jetbrains.dpa.monitoring

import java.io.File

/**
 * Name and command line of a process, read from the OS.
 */
class ProcessInfo(val processName: String?, val commandLine: String) {
    companion object {
        /**
         * Null when the process can't be read.
         */
        fun create(pid: Int): ProcessInfo? {
            // A pid with no live process, or with no readable command line, gives null. A missing
            // executable name only leaves processName null.
            val info = ProcessHandle.of(pid.toLong()).orElse(null)?.info() ?: return null
            val commandLine = info.commandLine().orElse(null) ?: return null
            // Only the file name is kept, e.g. /usr/bin/sleep gives sleep.
            return ProcessInfo(info.command().map { File(it).name }.orElse(null), commandLine)
        }
    }
}
