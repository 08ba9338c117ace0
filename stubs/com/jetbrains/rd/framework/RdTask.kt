// Stand-in for the rd framework's calls: the answering side sets a handler, the calling side
// starts a task and gets its result.
package com.jetbrains.rd.framework

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.OptProperty

sealed class RdTaskResult<out T> {
  class Success<out T>(val value: T) : RdTaskResult<T>()
  class Fault(val error: Throwable) : RdTaskResult<Nothing>()
  object Cancelled : RdTaskResult<Nothing>()
}

class RdTask<T> {
  val result = OptProperty<RdTaskResult<T>>()
}

/**
 * A call answered by the handler that the other side sets; a throw of the handler becomes a
 * Fault, and the caller's lifetime ending before the answer gives Cancelled.
 */
class RdCall<TReq, TRes> {
  @Volatile
  private var handler: ((TReq) -> TRes)? = null

  fun set(handler: (TReq) -> TRes) {
    this.handler = handler
  }

  fun start(lifetime: Lifetime, request: TReq): RdTask<TRes> {
    val task = RdTask<TRes>()
    lifetime.onTermination { if (task.result.valueOrNull == null) task.result.set(RdTaskResult.Cancelled) }
    // Answers at once on the caller's thread; rd answers later over the wire.
    val answer = try {
      RdTaskResult.Success(handler!!(request))
    } catch (e: Throwable) {
      RdTaskResult.Fault(e)
    }
    if (task.result.valueOrNull == null) task.result.set(answer)
    return task
  }
}
