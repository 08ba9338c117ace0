// Stand-in for the host's activity tracker, which makes the host refresh its actions; there are
// no actions to refresh here.
package com.intellij.ide

class ActivityTracker {
  fun inc() {}

  companion object {
    private val instance = ActivityTracker()

    @JvmStatic
    fun getInstance() = instance
  }
}
