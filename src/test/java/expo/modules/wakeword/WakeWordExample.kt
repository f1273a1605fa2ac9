/*
 * Runs the wake-word module end to end under Robolectric. A loopback backend serves model files
 * from stubs/backend, and a host built from WAV samples starts listening against it. The test then
 * prints wake events and posted notifications with their tap links, and stops the module.
 */
package expo.modules.wakeword

import android.app.NotificationManager
import android.content.Context
import backend.WakeBackend
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: the app's part around the module, with the backend stand-in on stubs/backend and a
 * WAV (stubs/backend/sample.wav, or -Dwake.wav=FILE: 16 kHz mono 16-bit) as the microphone.
 */
@RunWith(RobolectricTestRunner::class)
class WakeWordExample {
  @Test
  fun listen() {
    val pcm = WakeHost.wav(File(System.getProperty("wake.wav") ?: "stubs/backend/sample.wav"))
    // The host block is nested, so the host closes before the backend, and the server outlives the
    // module's shutdown.
    WakeBackend(File("stubs/backend"), WakeHost.TOKEN).use { backend ->
      WakeHost(pcm).use { host ->
        println("start: ${host.start(backend)}")
        // Until the audio is done, or a wake pauses listening for the call.
        val deadline = System.currentTimeMillis() + 30_000
        // Polls every 100 ms. The 30 s deadline ends the wait if the audio never finishes and no
        // wake arrives.
        while (!host.mic.done && host.events.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(100)
        Thread.sleep(1_000)
        host.events.forEach { println("onWake $it") }
        // Robolectric's shadow keeps every notification posted during the test, so they can be
        // read after the fact.
        val notifications = shadowOf(host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        notifications.allNotifications.forEach { n ->
          val link = n.contentIntent?.let { shadowOf(it).savedIntent.dataString }
          println("notification ${n.extras.getString("android.title")}: ${n.extras.getString("android.text")} -> $link")
        }
        host.call("stop")
        println("stopped")
      }
    }
  }
}
