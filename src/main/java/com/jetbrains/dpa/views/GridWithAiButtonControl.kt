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
  private val cellTopMargin: Int,
  private val cellBottomMargin: Int
) : JLayeredPane() {
  var grid: JComponent = grid
  var btn: JComponent = btn

  /**
   * Only the first scroll pane among the current grid's direct children is used; null when the
   * grid has none.
   */
  val scrollPane: JScrollPane? get() = this.grid.components.firstOrNull { it is JScrollPane } as JScrollPane?

  val beTree: BeTree?
    get() {
      // The tree is searched for only inside the first viewport of that scroll pane, so a
      // differently nested grid leaves it null.
      val view = scrollPane?.components?.firstOrNull { it is JViewport } as JViewport?
      return view?.components?.firstOrNull { it is BeTree } as BeTree?
    }

  private val scrollListener = PrivateScrollListener(this)
  private val selectionListener = PrivateSelectionListener(this)

  init {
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
    val beTree = beTree
    val scrollPane = scrollPane
    if (beTree != null && scrollPane != null) {
      layout = GridWithAiButtonLayout(cellTopMargin, cellBottomMargin)

      // re-layout the button whenever the grid scrolls
      scrollPane.verticalScrollBar.addAdjustmentListener(scrollListener)
      scrollPane.horizontalScrollBar.addAdjustmentListener(scrollListener)
      beTree.addTreeSelectionListener(selectionListener)

      // Grid goes in layer 0 and the button in layer 1, so the button is drawn above the grid.
      add(this.grid, 0 as Any, 0)
      add(this.btn, 1 as Any, 0)
    }
  }

  /**
   * Replaces the grid and button components; the button then follows the new grid's scrolling and
   * selection, placed by the layout with this pane's margins.
   */
  fun reset(resetGrid: JComponent, resetBtn: JComponent) {
    removeAll()
    // The old grid's scroll bars and tree stop moving the button, and the new grid's take over.
    scrollPane?.run {
      verticalScrollBar.removeAdjustmentListener(scrollListener)
      horizontalScrollBar.removeAdjustmentListener(scrollListener)
    }
    beTree?.removeTreeSelectionListener(selectionListener)
    grid = resetGrid
    btn = resetBtn
    scrollPane?.run {
      verticalScrollBar.addAdjustmentListener(scrollListener)
      horizontalScrollBar.addAdjustmentListener(scrollListener)
    }
    beTree?.addTreeSelectionListener(selectionListener)
    layout = GridWithAiButtonLayout(cellTopMargin, cellBottomMargin)
    // Both components are added to the default layer; the index 0 passed for the button keeps it
    // in front of the grid.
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
    private val panel: GridWithAiButtonControl
  ) : TreeSelectionListener {

    override fun valueChanged(e: TreeSelectionEvent?) {
      // Selection changes are ignored when no tree was found.
      panel.beTree ?: return
      e ?: return
      panel.btn.revalidate()
      panel.btn.repaint()
    }
  }
}
