// Stand-in for the host's bindable UI: view binders, their registry, and the views of the host
// controls.
package com.jetbrains.rd.ui.bindable

import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.rd.ui.bindable.views.listControl.BeTree
import com.jetbrains.rd.ui.bindable.views.listControl.IRendererOwner
import com.jetbrains.rd.ui.bindable.views.listControl.ITreeGridRenderer
import com.jetbrains.rd.ui.bindable.views.listControl.RdCellSettings
import com.jetbrains.rd.ui.bindable.views.listControl.renderers.RdMultiRenderer
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.BorderLayout
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane

interface ViewBinder<T : BeControl> {
  fun bind(viewModel: T, lifetime: Lifetime): JComponent
}

/**
 * The binder registered for each control model class; the host registers its own controls.
 */
object ViewBinders {
  private val binders = ConcurrentHashMap<Class<*>, ViewBinder<*>>(
    mapOf(BeTreeGrid::class.java to TreeGridView, BeButton::class.java to ButtonView)
  )

  fun <T : BeControl> register(modelClass: Class<T>, binder: ViewBinder<T>) {
    binders[modelClass] = binder
  }

  @Suppress("UNCHECKED_CAST")
  fun <T : BeControl> get(model: T) = binders.getValue(model.javaClass) as ViewBinder<T>
}

fun <T : BeControl> T.getView(lifetime: Lifetime): JComponent = ViewBinders.get(this).bind(this, lifetime)

/**
 * A tree grid: a panel whose scroll pane holds a [BeTree] of the rows.
 */
private object TreeGridView : ViewBinder<BeTreeGrid>, IRendererOwner<BeTreeGrid> {
  private fun create() = JPanel(BorderLayout()).apply { add(JScrollPane(BeTree())) }

  private val JPanel.tree get() = (getComponent(0) as JScrollPane).viewport.view as BeTree

  override fun bind(viewModel: BeTreeGrid, lifetime: Lifetime): JComponent =
    create().also { panel -> viewModel.rows.advise(lifetime) { panel.tree.setRows(it) } }

  override fun getRenderer(viewModel: BeTreeGrid): ITreeGridRenderer<BeTreeGrid> = object : RdMultiRenderer<JPanel, BeTreeGrid>() {
    override fun getNewInstance(isEditor: Boolean, model: BeTreeGrid) = create()

    override fun reset(component: JComponent?, value: BeTreeGrid, settings: RdCellSettings) =
      getElement(settings.isEditor, value).also { it.tree.setRows(value.rows.value) }
  }
}

private object ButtonView : ViewBinder<BeButton>, IRendererOwner<BeButton> {
  override fun bind(viewModel: BeButton, lifetime: Lifetime): JComponent = JButton(viewModel.text)

  override fun getRenderer(viewModel: BeButton): ITreeGridRenderer<BeButton> = object : RdMultiRenderer<JButton, BeButton>() {
    override fun getNewInstance(isEditor: Boolean, model: BeButton) = JButton()

    override fun reset(component: JComponent?, value: BeButton, settings: RdCellSettings) =
      getElement(settings.isEditor, value).also { it.text = value.text }
  }
}
