// Stand-in for Expo's runtime (expo-modules-core), which loads this module in the app: not
// Expo's code, only what WakeWordModule calls.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(
  val reactContext: Context?,
  /** The activity the host has in front, or null. */
  @Volatile var currentActivity: Activity? = null,
  /** Where the modules' events go (in the app, to JavaScript listeners). */
  private val onEvent: (String, Map<String, Any?>?) -> Unit = { _, _ -> },
) {
  fun sendEvent(name: String, body: Map<String, Any?>?) = onEvent(name, body)
}

/** Given by the host to an AsyncFunction; the JavaScript caller gets the resolved value. */
fun interface Promise {
  /**
   * This stub has only resolve. Expo's Promise also has reject, for failing the JavaScript call.
   */
  fun resolve(value: Any?)
}
