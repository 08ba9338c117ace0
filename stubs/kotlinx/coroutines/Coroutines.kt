// Stand-in for kotlinx.coroutines, built on the standard library's coroutines with a thread pool
// and a timer: scopes, launch, jobs, delay and the IO dispatcher.
package kotlinx.coroutines

import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.startCoroutine
import kotlin.coroutines.suspendCoroutine

private fun daemon(task: Runnable) = Thread(task).apply { isDaemon = true }

private val timer = Executors.newSingleThreadScheduledExecutor(::daemon)

interface CoroutineScope {
  val coroutineContext: CoroutineContext
}

/**
 * Unlike kotlinx.coroutines, this adds no Job when the context lacks one, so launched coroutines
 * get no parent.
 */
fun CoroutineScope(context: CoroutineContext): CoroutineScope = object : CoroutineScope {
  override val coroutineContext = context
}

/**
 * Runs each resumption of a coroutine on its executor.
 */
open class CoroutineDispatcher(private val executor: Executor) :
  AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {
  override fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> = object : Continuation<T> {
    override val context = continuation.context

    override fun resumeWith(result: Result<T>) = executor.execute { continuation.resumeWith(result) }
  }
}

object Dispatchers {
  /**
   * Unbounded, unlike kotlinx.coroutines' IO dispatcher, which limits parallelism to 64 threads or
   * the core count if larger.
   */
  val IO = CoroutineDispatcher(Executors.newCachedThreadPool(::daemon))
}

interface Job : CoroutineContext.Element {
  companion object Key : CoroutineContext.Key<Job>

  fun cancel()

  fun invokeOnCompletion(handler: (Throwable?) -> Unit)
}

/**
 * A launched coroutine: cancelling it makes its next delay throw.
 */
private class StandaloneCoroutine(parent: CoroutineContext) : Job, Continuation<Unit>, CoroutineScope {
  override val key get() = Job
  override val context = parent + this
  override val coroutineContext get() = context
  @Volatile var isCancelled = false
  private var completion: Result<Unit>? = null
  private val handlers = ArrayList<(Throwable?) -> Unit>()

  /**
   * Only sets a flag that a delay checks once it ends, whereas kotlinx.coroutines resumes a
   * suspended delay at once.
   */
  override fun cancel() {
    isCancelled = true
  }

  override fun resumeWith(result: Result<Unit>) {
    val toRun = synchronized(handlers) { completion = result; handlers.toList() }
    result.exceptionOrNull()?.takeIf { it !is CancellationException }?.printStackTrace()
    toRun.forEach { it(result.exceptionOrNull()) }
  }

  override fun invokeOnCompletion(handler: (Throwable?) -> Unit) {
    val done = synchronized(handlers) { completion.also { if (it == null) handlers.add(handler) } }
    if (done != null) handler(done.exceptionOrNull())
  }
}

fun CoroutineScope.launch(
  context: CoroutineContext = EmptyCoroutineContext,
  block: suspend CoroutineScope.() -> Unit
): Job = StandaloneCoroutine(coroutineContext + context).also { block.startCoroutine(it, it) }

suspend fun delay(timeMillis: Long) {
  suspendCoroutine { continuation -> timer.schedule({ continuation.resume(Unit) }, timeMillis, TimeUnit.MILLISECONDS) }
  if ((coroutineContext[Job] as? StandaloneCoroutine)?.isCancelled == true) throw CancellationException("job was cancelled")
}
