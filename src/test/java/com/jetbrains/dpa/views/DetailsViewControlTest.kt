/*
 * Tests the console made by createDetailsConsoleView. Stack frames with an "in <path>:line N" part
 * become links, following a link calls the report callback, and ending the lifetime disposes the
 * console.
 */
package com.jetbrains.dpa.views

import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DetailsViewControlTest {
  private val lifetime = Lifetime.Eternal.createNested()

  @Test
  fun `stack frames that name a file become links that navigate, then report`() {
    val out = ByteArrayOutputStream()
    val reports = ArrayList<String>()
    val console = createDetailsConsoleView(lifetime, Project()) { reports.add(out.toString().trim()) }
    val text = "System.Exception: boom\n   at App.Program.Fail() in /src/Program.cs:line 12\n" +
      "   at App.Program.Main(string[] args) in /src/Main.cs:line 5\n   at System.Runtime.Start()\n"
    console.print(text, ConsoleViewContentType.ERROR_OUTPUT)
    // Each link spans only the path-and-line text, counted in offsets of the whole printed text;
    // the frame with no file gives no link.
    val expected = listOf("/src/Program.cs:line 12", "/src/Main.cs:line 5").map { text.indexOf(it) to text.indexOf(it) + it.length }
    assertEquals(expected, console.hyperlinks.map { it.highlightStartOffset to it.highlightEndOffset })
    val stdout = System.out
    // Navigation prints its target to standard output, so output is captured while navigating and
    // the callback reads it back.
    System.setOut(PrintStream(out))
    try {
      console.navigateTo(expected[1].first)
    } finally {
      System.setOut(stdout)
    }
    assertEquals(listOf("open /src/Main.cs:5"), reports)
  }

  @Test
  fun `the lifetime's end disposes the console`() {
    val console = createDetailsConsoleView(lifetime, Project()) {}
    lifetime.terminate()
    assertTrue(console.isDisposed)
  }
}
