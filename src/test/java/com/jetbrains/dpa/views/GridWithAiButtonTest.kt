/*
 * Tests the view control for BeGridWithAiButtonWrapper. The button covers the end of the selected
 * tree row, stretched by the cell margins, and is hidden when nothing is selected. After reset the
 * button follows the new grid, and the renderer draws into one reused control. The model has three
 * flat rows, a button labelled AI, a top margin of 2 and a bottom margin of 3.
 */
package com.jetbrains.dpa.views

import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.rd.ui.bindable.ViewBinders
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.ui.bindable.views.listControl.RdCellSettings
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rider.model.BeGridWithAiButtonWrapper
import java.awt.Rectangle
import javax.swing.JButton
import javax.swing.SwingUtilities
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GridWithAiButtonTest {
  private val viewControl = GridWithAiButtonWrapperViewControl().also {
    ViewBinders.register(BeGridWithAiButtonWrapper::class.java, it)
  }
  private val model = BeGridWithAiButtonWrapper(BeTreeGrid(Property(listOf("first", "second", "third"))), BeButton("AI"), 2, 3)

  @Test
  fun `the button covers the end of the selected row, and no selection hides it`() {
    val control = viewControl.bind(model, Lifetime.Eternal) as GridWithAiButtonControl
    val tree = control.beTree!!
    control.setSize(300, 200)
    tree.setSelectionRow(1)
    // Headless components have no peer to validate them, so each level is laid out in turn.
    for (container in listOf(control, control.grid, control.scrollPane!!, control)) container.doLayout()
    val row = tree.getRowBounds(1)
    val rowY = SwingUtilities.convertPoint(tree, row.location, control).y
    // No scroll bar is shown, so the button starts at the row's end.
    assertEquals(Rectangle(row.width, rowY - 2, control.btn.preferredSize.width, row.height + 5), control.btn.bounds)
    assertTrue(control.btn.isVisible)
    tree.clearSelection()
    // The cleared selection reaches the button only through a new layout pass.
    control.doLayout()
    assertFalse(control.btn.isVisible)
  }

  @Test
  fun `after reset the button follows the new grid's selection, past a nested row's indent`() {
    val control = viewControl.bind(model, Lifetime.Eternal) as GridWithAiButtonControl
    // reset swaps in newly built views of the same grid and button, and the checks below run
    // against them.
    control.reset(model.treeGrid!!.getView(Lifetime.Eternal), model.button.getView(Lifetime.Eternal))
    val tree = control.beTree!!
    val first = tree.model.getChild(tree.model.root, 0) as DefaultMutableTreeNode
    (tree.model as DefaultTreeModel).insertNodeInto(DefaultMutableTreeNode("nested"), first, 0)
    tree.expandRow(0)
    tree.setSelectionRow(1)
    control.setSize(300, 200)
    for (container in listOf(control, control.grid, control.scrollPane!!, control)) container.doLayout()
    val row = tree.getRowBounds(1)
    // The nested row is indented, so the button must start at x plus width, not just at the row's
    // width.
    assertTrue(row.x > 0)
    assertEquals(row.x + row.width, control.btn.x)
    assertTrue(control.btn.isVisible)
  }

  @Test
  fun `the renderer draws the grid and button into a control that it reuses after resetCounter`() {
    val renderer = viewControl.getRenderer(model)
    val cell = renderer.reset(null, model, RdCellSettings(false)) as GridWithAiButtonControl
    // The button comes first in the child order, and Swing paints lower-indexed children on top,
    // so the button is drawn over the grid.
    assertEquals(listOf(cell.btn, cell.grid), cell.components.toList())
    assertEquals("AI", (cell.btn as JButton).text)
    cell.setSize(300, 200)
    cell.doLayout()
    // The grid fills the whole cell, and the button takes no room from it.
    assertEquals(Rectangle(0, 0, 300, 200), cell.grid.bounds)
    renderer.resetCounter()
    assertSame(cell, renderer.reset(null, model, RdCellSettings(false)))
  }
}
