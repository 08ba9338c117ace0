// Stand-in for the host's list controls: the tree of a tree grid, and the renderer types of its
// cells.
package com.jetbrains.rd.ui.bindable.views.listControl

import javax.swing.JComponent
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel

class BeTree : JTree(DefaultMutableTreeNode()) {
  init {
    isRootVisible = false
  }

  fun setRows(rows: List<String>) {
    model = DefaultTreeModel(DefaultMutableTreeNode().apply { rows.forEach { add(DefaultMutableTreeNode(it)) } })
  }
}

data class RdCellSettings(val isEditor: Boolean)

/**
 * Draws a model into a cell component, reusing components since the last [resetCounter].
 */
interface ITreeGridRenderer<T> {
  fun reset(component: JComponent?, value: T, settings: RdCellSettings): JComponent

  fun resetCounter()

  fun isEditable(): Boolean = false

  fun containsEditor(model: T): Boolean = false
}

interface IRendererOwner<T> {
  fun getRenderer(viewModel: T): ITreeGridRenderer<T>
}
