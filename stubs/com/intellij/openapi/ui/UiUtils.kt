// Stand-in for the host's UI utilities: user data kept as a client property.
package com.intellij.openapi.ui

import com.intellij.openapi.util.Key
import javax.swing.JComponent

object UiUtils {
  @JvmStatic
  fun <T> putUserData(component: JComponent, key: Key<T>, value: T) = component.putClientProperty(key, value)
}
