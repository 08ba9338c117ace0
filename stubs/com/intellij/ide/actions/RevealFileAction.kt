// Stand-in for the host's action that shows a file in the system's file manager: it prints the
// path and keeps it.
package com.intellij.ide.actions

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

object RevealFileAction {
  val revealed = CopyOnWriteArrayList<File>()

  @JvmStatic
  fun openFile(file: File) {
    revealed.add(file)
    println("reveal ${file.path}")
  }
}
