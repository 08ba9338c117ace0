/*
 * Binds the wrapper model to a view. The tree grid and button models are each turned into views
 * under the given lifetime and combined into a pane that places the button over the grid's
 * selected row, using the model's margins. Table cells use a separate renderer.
 */
package com.jetbrains.dpa.views

import com.jetbrains.rd.ui.bindable.ViewBinder
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.ui.bindable.views.listControl.IRendererOwner
import com.jetbrains.rd.ui.bindable.views.listControl.ITreeGridRenderer
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.model.BeGridWithAiButtonWrapper

import javax.swing.JComponent

/**
 * Implementation of [ViewBinder] and [IRendererOwner] for [BeGridWithAiButtonWrapper]
 * models.
 */
class GridWithAiButtonWrapperViewControl : ViewBinder<BeGridWithAiButtonWrapper>, IRendererOwner<BeGridWithAiButtonWrapper> {
  override fun bind(viewModel: BeGridWithAiButtonWrapper, lifetime: Lifetime): JComponent {
    // treeGrid is nullable in the model, so bind throws if it is unset.
    val grid = viewModel.treeGrid!!.getView(lifetime)
    val btn = viewModel.button.getView(lifetime)
    return GridWithAiButtonControl(grid, btn, viewModel.cellTopMargin, viewModel.cellBottomMargin)
  }

  /**
   * Each call creates a new renderer.
   */
  override fun getRenderer(viewModel: BeGridWithAiButtonWrapper): ITreeGridRenderer<BeGridWithAiButtonWrapper> =
    GridWithAiButtonWrapperRenderer()
}
