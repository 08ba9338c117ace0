package com.jetbrains.dpa.views

import com.jetbrains.rd.ui.bindable.views.listControl.RdCellSettings
import com.jetbrains.rd.ui.bindable.views.listControl.renderers.RdMultiRenderer
import com.jetbrains.rd.ui.bindable.views.listControl.utils.RdRendererCache
import com.jetbrains.rider.model.BeGridWithAiButtonWrapper

import javax.swing.JComponent
import javax.swing.JLabel

/**
 * Renderer for [BeGridWithAiButtonWrapper] cells, reusing
 * [GridWithAiButtonControl] instances.
 */
class GridWithAiButtonWrapperRenderer : RdMultiRenderer<GridWithAiButtonControl, BeGridWithAiButtonWrapper>() {
  /**
   * Separate cache for the inner grid and button components, reset together with the base counter.
   */
  private val myCache = RdRendererCache()

  override fun resetCounter() {
    super.resetCounter()
    myCache.resetCounter()
  }

  /**
   * Placeholder labels and zero margins; the real components arrive through reset, which also
   * installs the layout.
   */
  override fun getNewInstance(isEditor: Boolean, model: BeGridWithAiButtonWrapper): GridWithAiButtonControl =
    GridWithAiButtonControl(JLabel(), JLabel(), 0, 0)

  /**
   * Puts freshly rendered grid and button components into a reused [GridWithAiButtonControl].
   */
  override fun reset(component: JComponent?, value: BeGridWithAiButtonWrapper, settings: RdCellSettings): JComponent {
    val wrapper = getElement(settings.isEditor, value)

    // Clears the previous row's components before new ones are fetched from the cache with this
    // wrapper as owner.
    wrapper.removeAll()

    // Fails when the model has no tree grid.
    val grid = myCache.getComponent(value.treeGrid!!, wrapper, settings)
    val btn = myCache.getComponent(value.button, wrapper, settings)
    wrapper.reset(grid, btn)

    return wrapper
  }

  override fun isEditable(): Boolean = false

  override fun containsEditor(model: BeGridWithAiButtonWrapper): Boolean = false
}
