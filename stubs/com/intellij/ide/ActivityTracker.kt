// Stand-in for the host's activity tracker, which makes the host refresh its actions.
package com.intellij.ide

class ActivityTracker {
  @Volatile
  var count = 0
    private set

  fun inc() {
    count++
  }

  companion object {
    private val instance = ActivityTracker()

    @JvmStatic
    fun getInstance() = instance
  }
}
