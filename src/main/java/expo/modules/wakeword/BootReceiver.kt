package expo.modules.wakeword

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

// Fires after a device reboot. If the user had armed listening before the
// reboot (pref `enabled`), it posts a notification; tapping it opens the app.
class BootReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // Any other broadcast action is ignored.
    if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
    // If the pref was never written, it reads as false, so nothing is posted.
    if (!WakeWordService.prefs(context).getBoolean("enabled", false)) return

    // Called before building the notification, which posts to the "wake_listen" channel.
    WakeWordService.channels(context)
    // The fixed id 7303 makes a later boot replace this notification instead of adding another.
    val n = NotificationCompat.Builder(context, WakeWordService.LISTEN_CHANNEL)
      .setSmallIcon(android.R.drawable.ic_btn_speak_now)
      .setContentTitle("تفعيل الاستماع لكلمة «محاسب»")
      .setContentText("أُعيد تشغيل الهاتف — اضغط لإعادة تفعيل المساعد")
      .setAutoCancel(true)
      .setContentIntent(WakeWordService.launchIntent(context, "boot"))
      .build()
    (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
      .notify(7303, n)
  }
}
