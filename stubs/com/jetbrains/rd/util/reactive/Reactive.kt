// Stand-in for the rd framework's reactive primitives: signals and properties whose handlers live
// as long as the lifetime they were advised with.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Something that can be listened to for the length of a lifetime.
 */
interface ISource<out T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

/**
 * Handlers that are called with each value fired.
 */
open class Signal<T> : ISource<T> {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handlers.add(handler)
    lifetime.onTermination { handlers.remove(handler) }
  }

  fun fire(value: T) = handlers.forEach { it(value) }
}

interface IPropertyView<out T> : ISource<T> {
  val value: T
}

interface IProperty<T> : IPropertyView<T> {
  override var value: T

  fun set(newValue: T) {
    value = newValue
  }
}

/**
 * A value whose handlers get it at once, then on each change to a different value.
 */
class Property<T>(initial: T) : IProperty<T> {
  private val changes = Signal<T>()

  @Volatile
  override var value: T = initial
    set(newValue) {
      if (synchronized(changes) { (field != newValue).also { field = newValue } }) changes.fire(newValue)
    }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    changes.advise(lifetime, handler)
    handler(value)
  }
}

interface IOptPropertyView<out T : Any> : ISource<T> {
  val valueOrNull: T?
}

interface IOptProperty<T : Any> : IOptPropertyView<T> {
  fun set(newValue: T)
}

/**
 * A property that may have no value yet; handlers are called only once it has one.
 */
class OptProperty<T : Any>() : IOptProperty<T> {
  private val property = Property<T?>(null)

  constructor(initial: T) : this() {
    set(initial)
  }

  override val valueOrNull: T? get() = property.value

  override fun set(newValue: T) = property.set(newValue)

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) = property.advise(lifetime) { if (it != null) handler(it) }
}

fun <T, R> IPropertyView<T>.map(f: (T) -> R): IPropertyView<R> = Property(f(value)).also { mapped ->
  advise(Lifetime.Eternal) { mapped.value = f(it) }
}

/**
 * Listens until the handler returns true.
 */
fun <T> ISource<T>.adviseUntil(lifetime: Lifetime, handler: (T) -> Boolean) {
  val nested = lifetime.createNested()
  advise(nested) { if (nested.isAlive && handler(it)) nested.terminate() }
}

fun <T> ISource<T>.adviseOnce(lifetime: Lifetime, handler: (T) -> Unit) = adviseUntil(lifetime) { handler(it); true }

val IOptPropertyView<Boolean>.hasTrueValue: Boolean get() = valueOrNull == true
