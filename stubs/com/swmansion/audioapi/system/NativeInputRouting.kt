// Stand-in for the audio library's native engine call that reopens the active capture stream on
// the chosen input. There is no native capture stream here: it reports success and counts the
// reroutes asked of it, so that a caller can see them.
package com.swmansion.audioapi.system

import java.util.concurrent.atomic.AtomicInteger

object NativeInputRouting {
  val reroutes = AtomicInteger()

  fun rerouteActiveCapture(): Boolean {
    reroutes.incrementAndGet()
    return true
  }
}
