// Stand-in for the host's renderer that keeps one component per cell drawn since its reset.
package com.jetbrains.rd.ui.bindable.views.listControl.renderers

import com.jetbrains.rd.ui.bindable.views.listControl.ITreeGridRenderer
import javax.swing.JComponent

abstract class RdMultiRenderer<C : JComponent, T> : ITreeGridRenderer<T> {
  private val instances = ArrayList<C>()
  private var counter = 0

  abstract fun getNewInstance(isEditor: Boolean, model: T): C

  override fun resetCounter() {
    counter = 0
  }

  /**
   * The next component made before, or a new one.
   */
  fun getElement(isEditor: Boolean, model: T): C =
    (instances.getOrNull(counter) ?: getNewInstance(isEditor, model).also { instances.add(it) }).also { counter++ }
}
