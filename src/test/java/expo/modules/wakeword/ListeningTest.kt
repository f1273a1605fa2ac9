/*
 * Runs listening end to end. A WakeHost plays synthetic or recorded audio through the mocked
 * microphone, and a WakeBackend serves stub model files from a temporary folder. Module functions
 * are called by name, and the service runs as Android runs it. Tests wait with polling for wake
 * events, backend reports, notification text and microphone reads. Hosts and backends are closed
 * after each test in reverse order of creation.
 */
package expo.modules.wakeword

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import backend.WakeBackend
import java.io.File
import java.util.Random
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator

/** Listening: the module's functions called by name, the service run as Android runs it. */
@RunWith(RobolectricTestRunner::class)
class ListeningTest {
  @get:Rule val folder = TemporaryFolder()
  /**
   * Closed in reverse creation order by close.
   */
  private val closing = mutableListOf<AutoCloseable>()

  @After fun close() = closing.asReversed().forEach { it.close() }

  /**
   * Each backend gets a fresh folder of stub files; voiceprint.json is copied only when asked for.
   */
  private fun backend(voiceprint: Boolean = false): WakeBackend {
    val dir = folder.newFolder()
    listOf("head.json", "melspectrogram.onnx", "embedding_model.onnx", "speaker.onnx", "voiceprint.json")
      .filter { voiceprint || it != "voiceprint.json" }
      .forEach { File("stubs/backend", it).copyTo(File(dir, it)) }
    return WakeBackend(dir, WakeHost.TOKEN).also { closing += it }
  }

  private fun host(vararg audio: ShortArray) = WakeHost(*audio).also { closing += it }

  /**
   * At 16 samples per millisecond, that is 16 kHz audio. Six harmonics of 140 Hz at amplitudes
   * falling as 1 over k are scaled by 2500; for example, 600 ms gives 9600 samples.
   */
  private fun speech(ms: Int) =
    ShortArray(ms * 16) { i -> (2500 * (1..6).sumOf { k -> sin(2 * PI * 140 * k * i / 16000) / k }).toInt().toShort() }
  private fun silence(ms: Int) = ShortArray(ms * 16)
  /**
   * A fixed seed makes the noise the same on every run, with a standard deviation of 3000.
   */
  private fun noise(ms: Int) = Random(1).let { r -> ShortArray(ms * 16) { (r.nextGaussian() * 3000).toInt().toShort() } }

  /**
   * Polls every 50 ms and fails, naming what it waited for, after 15 seconds.
   */
  private fun await(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (!condition()) {
      assertTrue("timed out waiting: $what", System.currentTimeMillis() < deadline)
      Thread.sleep(50)
    }
  }

  private fun notifications(host: WakeHost) =
    shadowOf(host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
  private fun listeningText(host: WakeHost) =
    notifications(host).getNotification(WakeWordService.NOTIF_ID)?.extras?.getString("android.text")
  /**
   * Reports are JSON strings; only those whose event field matches are kept.
   */
  private fun reports(backend: WakeBackend, event: String) = backend.reports.map(::JSONObject).filter { it.getString("event") == event }

  /**
   * Starts on one second of silence and returns once the service has read the microphone at least
   * once.
   */
  private fun listening() = host(silence(1000)).also {
    it.start(backend())
    await("listening") { it.mic.reads.get() > 0 }
  }

  /** Whether the mic stays unread for half a second. */
  private fun micIdle(host: WakeHost): Boolean {
    Thread.sleep(300)
    val reads = host.mic.reads.get()
    Thread.sleep(500)
    return host.mic.reads.get() == reads
  }

  @Test
  fun speechWakesWithToneReportEventAndAlert() {
    val backend = backend()
    val host = host(silence(300), speech(600), silence(2000))
    assertEquals(true, host.call("isSupported"))
    host.start(backend)
    assertEquals(true, host.call("isRunning"))

    await("onWake") { host.events.isNotEmpty() }
    // Only one wake event is expected, and its score must reach 0.5, the threshold passed by
    // start.
    assertTrue(host.events.single()!!["score"] as Double >= 0.5)
    await("detection report") { reports(backend, "detection").isNotEmpty() }
    assertTrue(ShadowToneGenerator.getPlayedTones().isNotEmpty())
    val alert = notifications(host).getNotification(WakeWordService.ALERT_ID)
    val opens = shadowOf(alert.fullScreenIntent).savedIntent
    assertEquals("frontend://live-call?wake=1&source=wake", opens.dataString)
    assertEquals("wake", opens.getStringExtra("zaki_wake"))
    // After a wake, the microphone must stop being read.
    assertTrue("paused for the call", micIdle(host))
  }

  @Test
  fun silenceNeverWakes() {
    val host = host(silence(2000))
    host.start(backend())
    await("audio played") { host.mic.done }
    assertTrue(host.events.isEmpty())
    assertNull(notifications(host).getNotification(WakeWordService.ALERT_ID))
  }

  @Test
  fun backendDownKeepsListeningOnTheCachedBundle() {
    // The backend is closed before start, so fetching the bundle fails.
    val down = backend().apply { close() }
    // A set-up service is used only to find filesDir. Its wakeword folder gets the head and two
    // models, without speaker files, and that is enough to listen.
    val cache = File(Robolectric.setupService(WakeWordService::class.java).filesDir, "wakeword").apply { mkdirs() }
    listOf("head.json", "melspectrogram.onnx", "embedding_model.onnx").forEach { File("stubs/backend", it).copyTo(File(cache, it)) }
    val host = host(speech(600), silence(1000))
    host.start(down)
    await("onWake") { host.events.isNotEmpty() }
  }

  @Test
  fun backendDownWithoutCacheShowsTheRetryNotice() {
    val host = host(speech(600))
    host.start(backend().apply { close() })
    // The listening notification's text must show the retry notice, while the service stays
    // running without waking.
    await("retry notice") { listeningText(host)?.contains("نعيد المحاولة") == true }
    assertTrue(WakeWordService.isRunning)
    assertTrue(host.events.isEmpty())
  }

  @Test
  fun stopClearsStateAndARestartWithoutIntentStaysStopped() {
    val host = listening()
    host.call("stop")
    assertEquals(false, host.call("isRunning"))
    assertFalse(WakeWordService.prefs(host.app).getBoolean("enabled", true))
    assertTrue(notifications(host).allNotifications.isEmpty())
    assertNull(host.service)
    assertTrue(micIdle(host))

    // A fresh service given a null intent must stop itself and not mark itself running.
    val restarted = Robolectric.buildService(WakeWordService::class.java).create().get()
    restarted.onStartCommand(null, 0, 1)
    assertTrue(shadowOf(restarted).isStoppedBySelf)
    assertFalse(WakeWordService.isRunning)
  }

  @Test
  fun theNotificationsStopActionStopsListening() {
    val host = listening()
    // The stop action is picked out by its title.
    val stop = notifications(host).getNotification(WakeWordService.NOTIF_ID).actions.single { it.title == "إيقاف الاستماع" }
    stop.actionIntent.send()
    // deliver applies the stop that the pending intent requested.
    host.deliver()
    assertFalse(WakeWordService.isRunning)
    assertFalse(WakeWordService.prefs(host.app).getBoolean("enabled", true))
    assertTrue(notifications(host).allNotifications.isEmpty())
  }

  @Test
  fun pauseReleasesTheMicAndResumeListensAgain() {
    val host = listening()
    host.call("pause")
    assertTrue(micIdle(host))
    // The listening notification must show the paused-during-call text.
    assertEquals("متوقف مؤقتاً أثناء المكالمة", listeningText(host))
    val reads = host.mic.reads.get()
    host.call("resume")
    await("listening again") { host.mic.reads.get() > reads }
  }

  @Test
  fun pauseAndResumeAreIgnoredWhenNotRunning() {
    val host = host()
    host.call("pause")
    host.call("resume")
    assertNull(host.service)
    assertNull(shadowOf(host.app).nextStartedService)

    // A resume sent to a service that is not running must make it stop itself.
    val service = Robolectric.buildService(WakeWordService::class.java).create().get()
    service.onStartCommand(Intent(WakeWordService.ACTION_RESUME), 0, 1)
    assertTrue(shadowOf(service).isStoppedBySelf)
    assertFalse(WakeWordService.isRunning)
  }

  @Test
  fun sensitivityShiftsTheThreshold() {
    val host = host()
    assertEquals("normal", host.call("getSensitivity"))
    host.call("setSensitivity", "quiet")
    assertEquals("quiet", host.call("getSensitivity"))
    // quiet subtracts 0.1 and noisy adds 0.06. Yet 0.15 with quiet gives 0.1 rather than 0.05, and
    // 0.95 with noisy gives 0.98 rather than 1.01, so results are held within those bounds.
    assertEquals(0.4f, WakeWordService.effectiveThreshold(0.5f, "quiet"), 1e-6f)
    assertEquals(0.56f, WakeWordService.effectiveThreshold(0.5f, "noisy"), 1e-6f)
    assertEquals(0.5f, WakeWordService.effectiveThreshold(0.5f, "normal"), 1e-6f)
    assertEquals(0.1f, WakeWordService.effectiveThreshold(0.15f, "quiet"), 1e-6f)
    assertEquals(0.98f, WakeWordService.effectiveThreshold(0.95f, "noisy"), 1e-6f)
  }

  @Test
  fun theOwnersVoiceWakes() {
    // The recorded sample must pass the voiceprint check and wake.
    val host = host(WakeHost.wav(File("stubs/backend/sample.wav")))
    val backend = backend(voiceprint = true)
    host.start(backend)
    await("onWake") { host.events.isNotEmpty() }
    assertTrue(reports(backend, "voice_rejected").isEmpty())
  }

  @Test
  fun anotherVoiceIsRejectedAndReported() {
    val backend = backend(voiceprint = true)
    val host = host(noise(600), silence(1500))
    host.start(backend)
    await("voice_rejected report") { reports(backend, "voice_rejected").isNotEmpty() }
    // The rejected noise must score below 0.7, and it must be reported once.
    assertTrue(reports(backend, "voice_rejected").single().getDouble("score") < 0.7)
    await("audio played") { host.mic.done }
    assertTrue(host.events.isEmpty())
  }

  @Test
  fun aVoiceprintGoneFromTheBackendIsNoLongerEnforced() {
    // The cache holds a voiceprint and speaker model that the backend no longer serves. Noise must
    // then wake, and the cached voiceprint must be deleted.
    val cache = File(Robolectric.setupService(WakeWordService::class.java).filesDir, "wakeword").apply { mkdirs() }
    File("stubs/backend/voiceprint.json").copyTo(File(cache, "voiceprint.json"))
    File("stubs/backend/speaker.onnx").copyTo(File(cache, "speaker.onnx"))
    val host = host(noise(600), silence(1500))
    host.start(backend())
    await("onWake") { host.events.isNotEmpty() }
    assertFalse(File(cache, "voiceprint.json").exists())
  }

  @Test
  fun batterySaverReleasesTheMicOnLowBatteryUntilCharging() {
    val battery = shadowOf(RuntimeEnvironment.getApplication().getSystemService(BatteryManager::class.java))
    // Capacity 15 while not charging, with the battery saver on, must show the low-battery notice
    // and release the microphone. Charging must resume reads and clear the notice.
    battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 15)
    battery.setIsCharging(false)
    val host = host(silence(1000))
    host.start(backend(), batterySaver = true)
    await("low battery notice") { listeningText(host)?.contains("البطارية أقل من 20%") == true }
    assertTrue(micIdle(host))
    battery.setIsCharging(true)
    await("listening again") { host.mic.reads.get() > 0 }
    await("notice cleared") { listeningText(host)?.contains("البطارية") == false }
  }
}
