// Stand-in for the host's action that shows a file in the system's file manager; it prints the path.
package com.intellij.ide.actions

import java.io.File

object RevealFileAction {
  @JvmStatic
  fun openFile(file: File) = println("reveal ${file.path}")
}
