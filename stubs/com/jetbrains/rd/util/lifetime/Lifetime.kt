// Stand-in for the rd framework's lifetimes: a lifetime runs its termination actions, nested
// lifetimes first, when its definition terminates.
package com.jetbrains.rd.util.lifetime

/**
 * A span that ends once; actions registered after the end run at once.
 */
open class Lifetime internal constructor() {
  private val actions = ArrayList<() -> Unit>()
  @Volatile internal var alive = true

  fun onTermination(action: () -> Unit) {
    val ended = synchronized(actions) { if (alive) actions.add(action).let { false } else true }
    if (ended) action()
  }

  fun createNested(): LifetimeDefinition = LifetimeDefinition().also { nested -> onTermination { nested.terminate() } }

  protected fun terminateActions() {
    val toRun = synchronized(actions) {
      if (!alive) return
      alive = false
      actions.reversed().also { actions.clear() }
    }
    toRun.forEach { it() }
  }

  companion object {
    val Eternal: Lifetime = Lifetime()
  }
}

/**
 * The owning side of a lifetime.
 */
class LifetimeDefinition : Lifetime() {
  var id: Any? = null

  fun terminate() = terminateActions()
}

val Lifetime.isAlive: Boolean get() = alive
val Lifetime.isNotAlive: Boolean get() = !alive
