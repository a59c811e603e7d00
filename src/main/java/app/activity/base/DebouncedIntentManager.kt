package app.activity.base

import android.content.ComponentName
import android.content.Intent
import kotlin.math.abs
import text.Logger
import utils.BaseLogger

/**
 * This class handles debouncing intents by their component.
 */
class DebouncedIntentManager {

  private val recentCalls: MutableMap<Any, Long> = HashMap()
  private val lock: Any = Object()

  /**
   * @return whether this call came within 500ms of the previous call with the same key.
   */
  private fun isDebounced(key: Any): Boolean {
    // The time is read before taking the lock, so calls racing for it are compared by when they
    // arrived.
    val currentUnixTimestampMs = System.currentTimeMillis()

    synchronized(lock) {
      val lastCallAt = recentCalls[key]

      // abs covers a clock moved backwards; a call exactly 500 ms after the last one still counts
      // as debounced.
      if (lastCallAt != null && abs(currentUnixTimestampMs - lastCallAt) <= 500) {
        // If calls are too close together, skip this
        return true
      }

      // Only the most recent component is remembered
      recentCalls.clear()
      recentCalls[key] = currentUnixTimestampMs
    }
    return false
  }

  /** Checks if two calls to the same intent occurred within 500ms of each other. */
  fun isDebouncedIntent(intent: Intent?): Boolean {
    // Intents without an explicit component are never debounced.
    val componentName: ComponentName = intent?.component ?: return false

    val isDebounced = isDebounced(componentName)
    if (isDebounced) {
      logger.warning("Debounced intent. Calls of $componentName too close in time")
    }

    return isDebounced
  }

  companion object {

    private val logger : Logger = BaseLogger("DebouncedIntentManager")

  }
}
