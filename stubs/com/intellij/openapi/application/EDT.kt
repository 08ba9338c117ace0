// Stand-in for the host's coroutine dispatcher of the AWT event thread.
package com.intellij.openapi.application

import java.awt.EventQueue
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

private val edt = CoroutineDispatcher { EventQueue.invokeLater(it) }

val Dispatchers.EDT: CoroutineDispatcher get() = edt
