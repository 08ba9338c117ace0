// Stand-in for the host's document and editor: a text and a Swing text area with its settings.
package com.intellij.openapi.editor

import javax.swing.JTextArea

class Document(val text: String)

class EditorSettings {
  var isCaretRowShown = true
  var isAnimatedScrolling = true
}

class Editor(val contentComponent: JTextArea) {
  val settings = EditorSettings()
}
