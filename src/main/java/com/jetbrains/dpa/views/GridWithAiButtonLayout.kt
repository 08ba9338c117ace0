package com.jetbrains.dpa.views

import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.LayoutManager

import javax.swing.SwingUtilities

import kotlin.math.min

/**
 * [LayoutManager] implementation for [GridWithAiButtonControl].
 *
 * @property cellTopMargin See corresponding [GridWithAiButtonControl]
 * constructor parameter.
 * @property cellBottomMargin See corresponding [GridWithAiButtonControl]
 * constructor parameter.
 */
class GridWithAiButtonLayout(private val cellTopMargin: Int, private val cellBottomMargin: Int) : LayoutManager {
  override fun addLayoutComponent(name: String?, comp: Component?) { }

  override fun removeLayoutComponent(comp: Component?) { }

  /**
   * Same as the preferred size of [GridWithAiButtonControl.grid].
   */
  override fun preferredLayoutSize(parent: Container?): Dimension =
    (parent as? GridWithAiButtonControl)?.grid?.preferredSize ?: Dimension()

  /**
   * Same as the minimum size of [GridWithAiButtonControl.grid].
   *
   * @param parent [GridWithAiButtonControl] instance.
   */
  override fun minimumLayoutSize(parent: Container?): Dimension =
    (parent as? GridWithAiButtonControl)?.grid?.minimumSize ?: Dimension()

  /**
   * Stretches the grid over the whole pane and places the button at the right edge of the selected
   * row, hidden when nothing is selected or the row has no bounds.
   */
  override fun layoutContainer(parent: Container?) {
    with(parent as? GridWithAiButtonControl ?: return) {
      val tree = beTree ?: return
      val scrollPane = scrollPane ?: return
      val btnSize = btn.preferredSize
      // Width of the vertical scroll bar, or zero while it is hidden.
      val verticalScrollOffset = (if (scrollPane.verticalScrollBar.isVisible) 1 else 0) *
        scrollPane.verticalScrollBar.visibleRect.width
      // Clearing the preferred size first makes the tree report its natural size rather than the
      // widened one set on the previous layout pass.
      tree.preferredSize = null
      val treeSize = tree.preferredSize
      // Widening by the button and scroll bar widths leaves room to scroll the row's end into view
      // beside the button.
      tree.preferredSize = Dimension(treeSize.width + btnSize.width + verticalScrollOffset, treeSize.height)

      grid.setBounds(0, 0, width, height)
      val selectedNodeSize = tree.getPathBounds(tree.selectionPath)
      if (tree.selectionPath != null) {
        if (selectedNodeSize == null) btn.isVisible = false
        else {
          btn.isVisible = true
          // Translates the selected row location from tree coordinates to parent coordinates
          val gridCellRelativePoint = SwingUtilities.convertPoint(tree, selectedNodeSize.location, parent)
          // The button sits after the row's end (its indent plus its width), shifted by horizontal
          // scroll, but never past the visible width; e.g. row ending at 500, scroll 100, pane 300,
          // button 20, bar 15 gives min(400, 265) = 265.
          btn.setBounds(
            min(selectedNodeSize.x + selectedNodeSize.width - scrollPane.horizontalScrollBar.model.value,
                    scrollPane.width - btnSize.width - verticalScrollOffset),
            gridCellRelativePoint.y - cellTopMargin,
            btnSize.width,
            selectedNodeSize.height + cellTopMargin + cellBottomMargin)
        }
      } else {
        btn.isVisible = false
      }
    }
  }
}
