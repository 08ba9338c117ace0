package com.jetbrains.dpa.views

import com.jetbrains.rd.ui.bindable.views.listControl.BeTree

import java.awt.Color
import java.awt.Cursor
import java.awt.event.AdjustmentEvent
import java.awt.event.AdjustmentListener

import javax.swing.JComponent
import javax.swing.JLayeredPane
import javax.swing.JScrollPane
import javax.swing.JViewport
import javax.swing.event.TreeSelectionEvent
import javax.swing.event.TreeSelectionListener

/**
 * Layered pane that shows [btn] on top of [grid], aligned to the
 * currently selected row of the grid's tree.
 *
 * @param grid Bound tree grid view; its scroll pane and tree are looked
 * up among its child components.
 * @param btn Button view placed over the selected row.
 * @param [cellTopMargin] Extra space above the selected row covered by the button.
 * @param [cellBottomMargin] Extra space below the selected row covered by the button.
 */
@Suppress("MemberVisibilityCanBePrivate")
class GridWithAiButtonControl(
  grid: JComponent,
  btn: JComponent,
  cellTopMargin: Int,
  cellBottomMargin: Int
) : JLayeredPane() {
  var grid: JComponent = grid
  var btn: JComponent = btn

  /**
   * Only the first scroll pane among the grid's direct children is used; null when the grid has
   * none.
   */
  val scrollPane: JScrollPane? = this.grid.components.firstOrNull { it is JScrollPane } as JScrollPane?

  val beTree: BeTree?

  init {
    // The tree is searched for only inside the first viewport of that scroll pane, so a
    // differently nested grid leaves it null.
    val view = scrollPane?.components?.firstOrNull { it is JViewport } as JViewport?
    beTree = view?.components?.firstOrNull { it is BeTree } as BeTree?

    btn.components.forEach {
      // Child backgrounds are cleared so the grid shows through the button.
      if (it is JComponent) {
        it.isOpaque = false
        it.background = null
      }
    }

    this.isOpaque = false
    // Fully transparent colour, so the layered pane itself paints nothing over the grid.
    this.background = Color(0, 0, 0, 0)

    this.alignmentX = 0.0f
    this.alignmentY = 0.0f

    btn.isOpaque = false
    btn.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)

    // Without both the tree and the scroll pane no layout, listeners or children are set, and the
    // pane stays empty.
    if (beTree != null && scrollPane != null) {
      layout = GridWithAiButtonLayout(cellTopMargin, cellBottomMargin)

      // re-layout the button whenever the grid scrolls
      scrollPane.verticalScrollBar.addAdjustmentListener(PrivateScrollListener(this))
      scrollPane.horizontalScrollBar.addAdjustmentListener(PrivateScrollListener(this))
      beTree.addTreeSelectionListener(PrivateSelectionListener(btn, this))

      // Grid goes in layer 0 and the button in layer 1, so the button is drawn above the grid.
      add(this.grid, 0 as Any, 0)
      add(this.btn, 1 as Any, 0)
    }
  }

  /**
   * Replaces the grid and button components.
   */
  fun reset(resetGrid: JComponent, resetBtn: JComponent) {
    // Both components are added to the default layer; the index 0 passed for the button keeps it
    // in front of the grid.
    removeAll()
    grid = resetGrid
    btn = resetBtn
    add(grid, 1)
    add(btn, 0)
  }

  private class PrivateScrollListener(private val comp: JComponent) : AdjustmentListener {
    override fun adjustmentValueChanged(e: AdjustmentEvent?) {
      // Scrolling moves the selected row, so the button position has to be recomputed.
      comp.revalidate()
      comp.repaint()
    }
  }

  private class PrivateSelectionListener(
    private val btn: JComponent,
    private val panel: GridWithAiButtonControl
  ) : TreeSelectionListener {

    override fun valueChanged(e: TreeSelectionEvent?) {
      // Selection changes are ignored when no tree was found.
      panel.beTree ?: return
      e ?: return
      btn.revalidate()
      btn.repaint()
    }
  }
}
