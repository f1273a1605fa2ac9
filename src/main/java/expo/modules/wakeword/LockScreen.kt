package expo.modules.wakeword

import android.app.Activity
import android.os.Build

// Toggles showing an activity over the lock screen and turning the screen on
// (API 27+ only).
object LockScreen {
    fun allow(activity: Activity) {
        // These Activity methods exist from API 27; on older devices both functions do nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setShowWhenLocked(true)
            activity.setTurnScreenOn(true)
        }
    }

    fun release(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setShowWhenLocked(false)
            activity.setTurnScreenOn(false)
        }
    }
}
