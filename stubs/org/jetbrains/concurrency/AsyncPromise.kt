// Stand-in for the host's promise, handed on to CompletableFuture.
package org.jetbrains.concurrency

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class AsyncPromise<T> {
  private val future = CompletableFuture<T>()

  /**
   * Calls the handler on the result, at once when the promise is already resolved.
   */
  fun onSuccess(handler: (T) -> Unit): AsyncPromise<T> = apply { future.thenAccept(handler) }

  fun setResult(result: T) {
    future.complete(result)
  }

  fun setError(error: Throwable) {
    future.completeExceptionally(error)
  }

  fun cancel() {
    future.cancel(false)
  }

  fun blockingGet(timeout: Int, timeUnit: TimeUnit = TimeUnit.MILLISECONDS): T = future.get(timeout.toLong(), timeUnit)
}
