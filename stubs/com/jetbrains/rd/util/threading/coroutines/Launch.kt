// Stand-in for the rd framework's coroutine helpers.
package com.jetbrains.rd.util.threading.coroutines

import com.jetbrains.rd.util.lifetime.Lifetime
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Launches [block] in [context]; the job is cancelled when the lifetime ends.
 */
fun Lifetime.launch(context: CoroutineContext, block: suspend CoroutineScope.() -> Unit): Job =
  CoroutineScope(context).launch(block = block).also { job -> onTermination { job.cancel() } }
