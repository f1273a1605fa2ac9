/*
 * Checks that the boot-completed broadcast posts the reminder notification only after listening
 * has been enabled in WakeWordService's preferences. The reminder's content intent must open the
 * live call with the boot source in both the URI and the wake extra. Each boot sends the broadcast
 * and then idles the main looper so the receiver runs before the assertions.
 */
package expo.modules.wakeword

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
  private val app = RuntimeEnvironment.getApplication()
  private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

  private fun boot() {
    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    // Idling the main looper delivers the broadcast; without it the receiver would not have run
    // yet.
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun bootPostsTheReminderOnlyWhenListeningWasEnabled() {
    boot()
    assertNull(notifications.getNotification(7303))

    // The enabled flag is the only preference set; with it false or absent, boot posts nothing.
    WakeWordService.prefs(app).edit().putBoolean("enabled", true).apply()
    boot()
    val opens = shadowOf(notifications.getNotification(7303).contentIntent).savedIntent
    assertEquals("frontend://live-call?wake=1&source=boot", opens.dataString)
    assertEquals("boot", opens.getStringExtra("zaki_wake"))
  }
}
