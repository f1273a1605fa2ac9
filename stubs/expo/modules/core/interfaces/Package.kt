// Stand-in for Expo's runtime (expo-modules-core), which loads this package in the app: not
// Expo's code, only the members that WakeWordPackage and WakeLifecycle use.
package expo.modules.core.interfaces

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

interface Package {
  fun createReactActivityLifecycleListeners(activityContext: Context): List<ReactActivityLifecycleListener> =
    emptyList()
}

/** The host calls these as its main activity goes through its lifecycle. */
interface ReactActivityLifecycleListener {
  fun onCreate(activity: Activity, savedInstanceState: Bundle?) {}
  fun onResume(activity: Activity) {}
  fun onDestroy(activity: Activity) {}
  fun onNewIntent(intent: Intent?): Boolean = false
}
