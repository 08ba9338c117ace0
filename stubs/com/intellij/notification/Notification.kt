// Stand-in for the host's notifications: each one shown is printed and kept.
package com.intellij.notification

import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

enum class NotificationType { ERROR }

class Notification(val groupId: String, val content: String, val type: NotificationType) {
  fun notify(project: Project?) {
    shown.add(this)
    println("notification $type: $content")
  }

  companion object {
    val shown = CopyOnWriteArrayList<Notification>()
  }
}
