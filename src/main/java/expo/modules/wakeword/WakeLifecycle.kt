package expo.modules.wakeword

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import expo.modules.core.interfaces.ReactActivityLifecycleListener

/**
 * Tracks the current Activity. When the activity is started with the wake
 * extra, lock-screen display is allowed so the app opens over the keyguard.
 */
class WakeLifecycle : ReactActivityLifecycleListener {
  override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
    apply(activity, activity.intent)
  }

  /**
   * Does nothing until an activity has been recorded; a null intent leaves getIntent() unchanged.
   */
  override fun onNewIntent(intent: Intent?): Boolean {
    current?.let { a ->
      // Re-target getIntent() so later readers see the new intent.
      if (intent != null) { a.intent = intent; apply(a, intent) }
    }
    return false
  }

  override fun onResume(activity: Activity) {
    current = activity
  }

  override fun onDestroy(activity: Activity) {
    // Checks identity so a newer activity that has already resumed is not cleared.
    if (current === activity) current = null
  }

  private fun apply(a: Activity, i: Intent?) {
    current = a
    // Only the presence of the extra matters; its value is ignored.
    if (i?.getStringExtra(WakeWordService.EXTRA_WAKE) != null) {
      LockScreen.allow(a)
    }
  }

  companion object {
    /** The current activity (null after it is destroyed). */
    @Volatile var current: Activity? = null
  }
}
