// Stand-in for the host's console content types.
package com.intellij.execution.ui

enum class ConsoleViewContentType { NORMAL_OUTPUT, ERROR_OUTPUT }
