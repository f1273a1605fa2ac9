package expo.modules.wakeword

import android.content.Context
import expo.modules.core.interfaces.Package
import expo.modules.core.interfaces.ReactActivityLifecycleListener

/**
 * Registers the WakeLifecycle listener so the current Activity is tracked
 * for the lock-screen wake path.
 */
class WakeWordPackage : Package {
  /**
   * Each call makes a new listener, but they all share the companion's current activity.
   */
  override fun createReactActivityLifecycleListeners(
    activityContext: Context
  ): List<ReactActivityLifecycleListener> =
    listOf(WakeLifecycle())
}
