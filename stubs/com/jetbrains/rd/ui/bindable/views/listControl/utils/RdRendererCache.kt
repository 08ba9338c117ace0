// Stand-in for the host's cache of cell renderers, one for each control model class.
package com.jetbrains.rd.ui.bindable.views.listControl.utils

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.ui.bindable.ViewBinders
import com.jetbrains.rd.ui.bindable.views.listControl.IRendererOwner
import com.jetbrains.rd.ui.bindable.views.listControl.ITreeGridRenderer
import com.jetbrains.rd.ui.bindable.views.listControl.RdCellSettings
import javax.swing.JComponent

class RdRendererCache {
  private val renderers = HashMap<Class<*>, ITreeGridRenderer<BeControl>>()

  /**
   * Draws the model with the renderer of the binder registered for its class.
   */
  @Suppress("UNCHECKED_CAST")
  fun getComponent(model: BeControl, owner: JComponent, settings: RdCellSettings): JComponent =
    renderers.getOrPut(model.javaClass) { (ViewBinders.get(model) as IRendererOwner<BeControl>).getRenderer(model) }
      .reset(null, model, settings)

  fun resetCounter() = renderers.values.forEach { it.resetCounter() }
}
