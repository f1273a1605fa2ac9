/*
 * Runs a foreground microphone service that fetches a detector bundle from the backend, or falls
 * back to a cached copy, then reads 16 kHz mono PCM in fixed hops and scores each one. On a hit it
 * may check the last 1.5 s of audio against a cached voice-print, and if it passes it raises a
 * full-screen call notification. onStartCommand saves the config to the "wake_word"
 * SharedPreferences, and start() then launches a worker thread that repeats loop() until running
 * is cleared. Pause and resume arrive as intents and reach the worker through volatile flags. A
 * detection pauses listening itself, and that pause clears after 45 s. Events are posted to the
 * backend on short-lived threads, and shutdown and onDestroy clear the flags, notifications and
 * wake lock.
 */
package expo.modules.wakeword

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.ToneGenerator
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * Foreground service that listens for the wake word on the device.
 *
 * Audio stays on the phone; only detection / rejection events (score, battery
 * level and device info) are reported to the backend.
 */
class WakeWordService : Service() {

  /**
   * The worker thread that runs the load-and-listen retry loop; start() only creates it while
   * running is false, so at most one worker listens at a time.
   */
  private var worker: Thread? = null
  /**
   * A partial wake lock created once for the life of the service; it is not reference-counted, so
   * the single release in onDestroy undoes it whatever number of starts came before.
   */
  private var wakeLock: PowerManager.WakeLock? = null

  /**
   * Written on the main thread by onStartCommand and shutdown, and read by the worker; clearing it
   * ends both the inner audio loop and the outer retry loop in start().
   */
  @Volatile private var running = false

  // While set, the audio loop releases the mic and idles until resumed.
  @Volatile private var paused = false
  // When (epoch ms) a detection paused listening; the loop auto-resumes after
  // WAKE_PAUSE_AUTOCLEAR_MS. 0 for explicit pauses, which never auto-clear.
  @Volatile private var pausedAt = 0L

  /**
   * Routes by action: stop, then pause or resume, then a plain start or restart. The listening
   * paths return START_STICKY, so the system may restart the service with a null intent, which is
   * handled further down.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == ACTION_STOP) {
      // Clearing "enabled" first stops a later null-intent restart from listening again, and makes
      // onDestroy drop the notifications.
      prefs(this).edit().putBoolean("enabled", false).apply()
      isRunning = false
      shutdown()
      return START_NOT_STICKY
    }
    if (intent?.action == ACTION_PAUSE || intent?.action == ACTION_RESUME) {
      // Pausing or resuming a service that isn't listening does not start it.
      if (!running) {
        isRunning = false
        stopSelf()
        return START_NOT_STICKY
      }
      when (intent?.action) {
        ACTION_PAUSE -> {
          // A pausedAt of 0 marks an explicit pause, which the auto-clear in loop() never touches.
          paused = true; pausedAt = 0L
          notifyState("متوقف مؤقتاً أثناء المكالمة")
          return START_STICKY
        }
        ACTION_RESUME -> {
          paused = false; pausedAt = 0L    // re-acquired by the audio loop
          notifyState(null)
          return START_STICKY
        }
      }
    }
    // A restart without an intent only proceeds while the service is enabled;
    // a start with an intent always proceeds and enables it.
    if (intent == null && !prefs(this).getBoolean("enabled", false)) {
      isRunning = false
      stopSelf()
      return START_NOT_STICKY
    }
    // Persist the intent's config so restarts without an intent can recover it.
    if (intent != null) {
      // Each extra falls back to the stored value, so an intent that carries only a token keeps
      // the earlier baseUrl, threshold and batterySaver settings.
      prefs(this).edit()
        .putString("baseUrl", intent.getStringExtra("baseUrl") ?: prefs(this).getString("baseUrl", ""))
        .putString("token", intent.getStringExtra("token") ?: prefs(this).getString("token", ""))
        .putFloat("threshold", intent.getFloatExtra("threshold", prefs(this).getFloat("threshold", 0.5f)))
        .putBoolean("batterySaver", intent.getBooleanExtra("batterySaver", prefs(this).getBoolean("batterySaver", false)))
        .putBoolean("enabled", true)
        .apply()
    }
    // Checked after the config is saved, so a start without mic permission still leaves "enabled"
    // set to true.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      stopSelf()
      return START_NOT_STICKY
    }
    // The microphone foreground type exists only from API 30; older releases pass 0.
    val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
      ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0
    try {
      ServiceCompat.startForeground(this, NOTIF_ID, notification(null), type)
    } catch (e: Exception) {
      // The foreground start can be refused; stop cleanly instead of crashing.
      Log.w(TAG, "startForeground refused: ${e.message}")
      stopSelf()
      return START_NOT_STICKY
    }
    paused = false  // a (re)started service listens
    // A repeated start while a worker is alive only refreshes the foreground notification and
    // unpauses. The stored threshold is picked up when loop() next reloads, while sensitivity and
    // battery saver are read on every hop.
    if (!running) start()
    return START_STICKY
  }

  /**
   * Sets both flags before the worker starts, so its while (running) check passes at once.
   */
  private fun start() {
    running = true
    isRunning = true
    if (wakeLock == null) {
      val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
      wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zaki:wakeword").apply {
        setReferenceCounted(false)
        acquire()
      }
    }
    worker = Thread({
      // Keep retrying the model-load + listen cycle until the service stops.
      while (running) {
        loop()
        // A 3 s gap between cycles stops a cycle that exits on an exception from spinning; the
        // interrupt in shutdown cuts this sleep short.
        if (running) try { Thread.sleep(3_000) } catch (_: InterruptedException) { }
      }
    }, "wake-word")
    worker?.start()
  }

  /**
   * One load-and-listen cycle. It builds the detector and speaker check, then reads hops until
   * running clears or an exception escapes; the finally block always releases the recorder,
   * detector and speaker.
   */
  private fun loop() {
    val detector = try {
      loadDetector()
    } catch (e: Exception) {
      Log.e(TAG, "model load failed", e)
      notifyState("تعذّر تحميل نموذج «محاسب» — نعيد المحاولة تلقائياً")
      // Back off before the retry loop in start() tries again.
      try { Thread.sleep(27_000) } catch (_: InterruptedException) { }
      return
    }
    // The service may have been stopped during the download; the new detector is closed at once.
    if (!running) { detector.close(); return }
    isRunning = true
    val prefs = prefs(this)
    // Read once per cycle and after loadDetector, so a threshold taken from the bundle applies
    // here.
    val threshold = prefs.getFloat("threshold", 0.5f)
    // The record buffer is the larger of the platform minimum and four hops.
    val minBuf = AudioRecord.getMinBufferSize(
      16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
    val frame = ShortArray(Detector.CHUNK)
    // Ring buffer of the most recent raw audio (1.5 s at 16 kHz). When the
    // detector fires, this window is scored against the owner's voice-print.
    val ringCap = 24000
    val ring = ShortArray(ringCap)
    var ringPos = 0
    // Null when no voice-print is available; the check is then skipped.
    val speaker = loadSpeaker()
    var rec: AudioRecord? = null
    try {
      var lastHit = 0L
      // Tracks whether the low-battery text is shown, so it is posted once on entry and cleared
      // once on exit.
      var batteryPaused = false
      while (running) {
        // A pause set by a detection is cleared after WAKE_PAUSE_AUTOCLEAR_MS
        // so the service cannot stay deaf.
        if (paused && pausedAt > 0L && System.currentTimeMillis() - pausedAt > WAKE_PAUSE_AUTOCLEAR_MS) {
          paused = false
          pausedAt = 0L
          notifyState(null)
        }
        // Low battery only pauses listening when batterySaver is on; this condition is checked
        // again on every pass.
        if (paused || (prefs.getBoolean("batterySaver", false) && lowBattery())) {
          if (!paused && !batteryPaused) {
            notifyState("أوقف الاستماع: البطارية أقل من 20% (وضع توفير البطارية)")
            batteryPaused = true
          }
          // Release the mic while paused or on low battery.
          rec?.apply { stop(); release() }
          rec = null
          // Resetting keeps detector state from carrying across the silent gap.
          detector.reset()
          Thread.sleep(1_000)
          continue
        }
        if (batteryPaused) { notifyState(null); batteryPaused = false }
        if (rec == null) {
          rec = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            16000, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuf, frame.size * 4))
          // A recorder that fails to initialise is released and retried after 2 s instead of
          // ending the cycle.
          if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release()
            rec = null
            Thread.sleep(2_000)
            continue
          }
          rec.startRecording()
        }
        val r = rec ?: continue

        // Assemble one 1280-sample hop. A failed read drops the recorder,
        // resets the detector, and retries.
        var filled = 0
        // Also exits on pause, so a pause set from another thread does not wait for a whole hop to
        // fill.
        while (running && !paused && filled < frame.size) {
          val n = r.read(frame, filled, frame.size - filled)
          // AudioRecord.read returns a negative error code on failure; both that and a zero read
          // end the hop.
          if (n <= 0) break
          filled += n
        }
        if (filled < frame.size) {
          // A partial hop caused by a stop or pause is dropped without recycling the recorder; the
          // pause branch releases it on the next pass.
          if (!running || paused) continue
          try { r.stop() } catch (_: Exception) { }
          r.release(); rec = null
          detector.reset()
          Thread.sleep(1_500)
          continue
        }
        val score = detector.process(frame)
        // Keep the pre-trigger audio in the ring for the voice-print check.
        for (k in 0 until frame.size) {
          ring[ringPos] = frame[k]
          ringPos = (ringPos + 1) % ringCap
        }
        val now = System.currentTimeMillis()
        // With base 0.5, "quiet" fires at 0.4 and "noisy" at 0.56. A hit within 2500 ms of the
        // last hit or rejection is ignored.
        if (score >= effectiveThreshold(threshold, prefs.getString("sensitivity", "normal")) && now - lastHit > 2500) {
          // Enforce the owner's voice-print before waking. A failed check accepts.
          if (speaker != null) {
            val utt = ShortArray(ringCap)
            // Copies the ring oldest first, starting from ringPos, so utt[0] is the oldest sample
            // and utt[23999] the newest.
            for (k in 0 until ringCap) utt[k] = ring[(ringPos + k) % ringCap]
            val similarity = try {
              speaker.score(utt)
            } catch (e: Exception) {
              Log.e(TAG, "voiceprint", e)
              1.0f
            }
            if (similarity < speaker.threshold) {
              // Rejected: report it and hold off re-triggering, but keep listening.
              report("voice_rejected", similarity)
              // Counting a rejection as a hit holds off the next voice-print check for 2.5 s.
              lastHit = now
              continue
            }
          }
          lastHit = now
          // Release the mic before showing the call screen; listening resumes on
          // ACTION_RESUME or when the pause auto-clears.
          r.stop(); r.release(); rec = null
          detector.reset()
          // Stamping pausedAt lets the auto-clear resume listening 45 s later if ACTION_RESUME
          // never arrives.
          paused = true; pausedAt = now
          onDetected(score)
          continue
        }
      }
    } catch (e: Exception) {
      Log.e(TAG, "loop", e)
    } finally {
      // rec is null here if the loop already released it.
      try { rec?.stop() } catch (_: Exception) { }
      rec?.release()
      detector.close()
      speaker?.close()
    }
  }

  /**
   * The 1..19 range means a non-positive reading, as when the property is unavailable, never
   * counts as low. At 15% and unplugged it returns true; at 15% while charging, or at 20%, it
   * returns false.
   */
  private fun lowBattery(): Boolean {
    val bm = getSystemService(Context.BATTERY_SERVICE) as BatteryManager
    val level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    val charging = bm.isCharging
    return level in 1..19 && !charging
  }

  /**
   * Runs on the worker thread after the mic has been released. It plays a tone, reports the event,
   * forwards the score to WakeWordModule and posts the alert.
   */
  private fun onDetected(score: Float) {
    // Audible confirmation tone, released once it has played.
    try {
      val tone = ToneGenerator(AudioManager.STREAM_MUSIC, 80)
      tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 250)
      // Released after 500 ms, twice the 250 ms tone length, so the beep is not cut off.
      Handler(Looper.getMainLooper()).postDelayed({ tone.release() }, 500)
    } catch (_: Exception) { }
    report("detection", score)
    WakeWordModule.emitWake(score)
    // Alert notification that opens the call screen.
    val pi = launchIntent(this, "wake")
    val notif = NotificationCompat.Builder(this, ALERT_CHANNEL)
      .setSmallIcon(android.R.drawable.ic_btn_speak_now)
      .setContentTitle("تفضّل، أنا معك")
      .setContentText("اضغط لبدء المكالمة مع المساعد")
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setAutoCancel(true)
      .setTimeoutAfter(30_000)        // a missed trigger must not linger
      .setContentIntent(pi)
      .setFullScreenIntent(pi, true)  // heads-up on a locked screen
      .build()
    // Makes sure both channels exist before posting to ALERT_CHANNEL.
    channels(this)
    (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(ALERT_ID, notif)
    // notifyState does nothing once running is false.
    notifyState("بانتظار انتهاء المكالمة")
  }

  /**
   * Fire and forget: any failure, including a missing baseUrl or a refused connection, is
   * swallowed, and nothing is retried.
   */
  private fun report(event: String, score: Float) {
    // Off the caller's thread (it may be the mic loop).
    Thread {
      try {
        val prefs = prefs(this)
        val conn = URL("${prefs.getString("baseUrl", "")}/api/voice/wake/report")
          .openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.connectTimeout = 8_000; conn.readTimeout = 8_000
        conn.setRequestProperty("Authorization", "Bearer ${prefs.getString("token", "")}")
        conn.setRequestProperty("Content-Type", "application/json")
        val bm = getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        val body = JSONObject()
          .put("event", event).put("score", score.toDouble())
          .put("battery", bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))
          .put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
          .put("android", Build.VERSION.SDK_INT)
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        // Reading responseCode makes the request go out and waits for the reply before
        // disconnecting.
        conn.responseCode
        conn.disconnect()
      } catch (_: Exception) {
      }
    }.start()
  }

  /** GET helper (15s connect / 30s read). Throws on any non-200 — callers that
   *  must keep a cached copy working on a 404/down server catch around the fetch
   *  and use the existing cache. */
  private fun get(url: String, token: String): ByteArray {
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.connectTimeout = 15_000; conn.readTimeout = 30_000
    conn.setRequestProperty("Authorization", "Bearer $token")
    val code = conn.responseCode
    // The message starts with "HTTP <code>", which loadSpeaker matches against "HTTP 404".
    if (code != 200) { conn.disconnect(); throw IllegalStateException("HTTP $code $url") }
    val bytes = conn.inputStream.use { it.readBytes() }
    conn.disconnect()
    return bytes
  }

  /**
   * Load the speaker (voice-print) verifier. Returns null when the voiceprint or
   * the speaker model isn't cached, or they fail to load — the caller then skips
   * the check.
   */
  private fun loadSpeaker(): SpeakerCheck? {
    val prefs = prefs(this)
    val baseUrl = prefs.getString("baseUrl", "") ?: ""
    val token = prefs.getString("token", "") ?: ""
    // Uses the same cache directory as loadDetector.
    val dir = File(filesDir, "wakeword").apply { mkdirs() }
    val vpFile = File(dir, "voiceprint.json")

    // Refresh the voiceprint, then fetch speaker.onnx if it's missing or
    // truncated (< ~1MB). A 404 deletes the cached voiceprint so a removed print
    // stops being enforced; other failures keep the cache.
    try {
      // The voiceprint is written first, so a failed speaker.onnx download still leaves a fresh
      // voiceprint on disk.
      vpFile.writeBytes(get("$baseUrl/api/voice/wake/voiceprint", token))
      val speakerFile = File(dir, "speaker.onnx")
      if (!speakerFile.exists() || speakerFile.length() < 1_000_000L) {
        speakerFile.writeBytes(get("$baseUrl/api/voice/wake/file/speaker.onnx", token))
      }
    } catch (e: Exception) {
      // A 404 from either request deletes the voiceprint, because both share this catch.
      if (e.message?.startsWith("HTTP 404") == true) vpFile.delete()
    }

    // Both files are needed; if either is missing, the check is skipped for this cycle.
    if (!vpFile.exists() || !File(dir, "speaker.onnx").exists()) return null
    return try {
      SpeakerCheck(dir, JSONObject(vpFile.readText()))
    } catch (e: Exception) {
      Log.e(TAG, "speaker load", e)
      null
    }
  }

  /** Download (best-effort) the bundle and build the detector. Exceptions
   *  propagate to loop(), which backs off and lets start() retry. */
  private fun loadDetector(): Detector {
    val prefs = prefs(this)
    val baseUrl = prefs.getString("baseUrl", "") ?: ""
    val token = prefs.getString("token", "") ?: ""
    val dir = File(filesDir, "wakeword").apply { mkdirs() }
    // Whether head.json exists decides if a failed download may fall back to the cache.
    val headFile = File(dir, "head.json")
    try {
      // Always try a fresh bundle; fall back to the cache only if one exists.
      // Without a cache the failure is rethrown.
      headFile.writeBytes(get("$baseUrl/api/voice/wake/model", token))
      for (name in listOf("melspectrogram.onnx", "embedding_model.onnx")) {
        val f = File(dir, name)
        // Files under 1000 bytes are treated as truncated and downloaded again.
        if (!f.exists() || f.length() < 1000) {
          f.writeBytes(get("$baseUrl/api/voice/wake/file/$name", token))
        }
      }
    } catch (e: Exception) {
      if (!headFile.exists()) throw e
    }
    // A parse error here reaches loop(), which backs off for 27 s.
    val bundle = JSONObject(headFile.readText())
    // Store the model's threshold from the bundle.
    if (bundle.has("threshold")) {
      // The bundle's value overwrites the threshold from the start intent on every cycle.
      prefs.edit().putFloat("threshold", bundle.getDouble("threshold").toFloat()).apply()
    }
    return Detector(dir, bundle)
  }

  /**
   * Skips the update after shutdown, so a late call from the worker cannot post the notification
   * again.
   */
  private fun notifyState(state: String?) {
    if (!running) return
    val mgr = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    mgr.notify(NOTIF_ID, notification(state))
  }

  /**
   * The stop action sends ACTION_STOP back to this service, where onStartCommand handles it first.
   */
  private fun notification(state: String?): Notification {
    channels(this)
    val stop = PendingIntent.getService(
      this, 2,
      Intent(this, WakeWordService::class.java).setAction(ACTION_STOP),
      PendingIntent.FLAG_IMMUTABLE)
    return NotificationCompat.Builder(this, LISTEN_CHANNEL)
      .setSmallIcon(android.R.drawable.ic_btn_speak_now)
      .setContentTitle("المساعد يستمع لكلمة «محاسب»")
      .setContentText(state ?: "الكشف يتم على الهاتف فقط — اضغط للتحدث مباشرة")
      .setOngoing(true)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setContentIntent(launchIntent(this, "notification"))
      .addAction(0, "تحدّث الآن", launchIntent(this, "notification"))
      .addAction(0, "إيقاف الاستماع", stop)
      .build()
  }

  /**
   * Flags are cleared before the interrupt, so the woken worker sees running false and exits.
   * stopSelf then leads to onDestroy, which releases the wake lock.
   */
  private fun shutdown() {
    running = false
    paused = false
    worker?.interrupt()
    try { ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE) } catch (_: Exception) { }
    clearNotifications(this)  // no stale "tap to call" notification after a stop
    stopSelf()
  }

  /**
   * Also runs when the system destroys the service; notifications are kept while "enabled" is
   * still true.
   */
  override fun onDestroy() {
    running = false
    isRunning = false
    if (!prefs(this).getBoolean("enabled", false)) clearNotifications(this)
    try { wakeLock?.release() } catch (_: Exception) { }
    wakeLock = null
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    const val TAG = "WakeWord"
    const val LISTEN_CHANNEL = "wake_listen"
    const val ALERT_CHANNEL = "wake_alert"
    const val NOTIF_ID = 7301
    const val ALERT_ID = 7302
    const val ACTION_STOP = "expo.modules.wakeword.STOP"
    const val ACTION_PAUSE = "expo.modules.wakeword.PAUSE"
    const val ACTION_RESUME = "expo.modules.wakeword.RESUME"
    const val EXTRA_WAKE = "zaki_wake"

    @Volatile
    var isRunning = false

    /**
     * One private prefs file holds the config, the enabled flag and the sensitivity mode.
     */
    fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("wake_word", Context.MODE_PRIVATE)

    /**
     * Shift the base threshold by the user's sensitivity mode, clamped to
     * 0.1..0.98.
     */
    fun effectiveThreshold(base: Float, mode: String?): Float {
      val adjusted = when (mode) {
        "quiet" -> base - 0.1f
        "noisy" -> base + 0.06f
        else -> base
      }
      // Base 0.05 in "quiet" gives -0.05, which is clamped to 0.1; base 0.95 in "noisy" gives
      // 1.01, which is clamped to 0.98.
      return adjusted.coerceIn(0.1f, 0.98f)
    }

    // Age after which a detection pause is treated as stuck and auto-resumed.
    private const val WAKE_PAUSE_AUTOCLEAR_MS = 45_000L

    fun channels(c: Context) {
      // Notification channels exist only from API 26.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
      val mgr = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      mgr.createNotificationChannel(
        NotificationChannel(LISTEN_CHANNEL, "الاستماع لكلمة التنبيه", NotificationManager.IMPORTANCE_LOW))
      mgr.createNotificationChannel(
        NotificationChannel(ALERT_CHANNEL, "بدء المكالمة بكلمة التنبيه", NotificationManager.IMPORTANCE_HIGH)
          .apply { lockscreenVisibility = Notification.VISIBILITY_PUBLIC })
    }

    fun clearNotifications(c: Context) {
      val mgr = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      mgr.cancel(NOTIF_ID)
      mgr.cancel(ALERT_ID)
      // Also cancels ALERT_ID + 1, an id this service does not post itself.
      mgr.cancel(ALERT_ID + 1)
    }

    fun launchIntent(c: Context, source: String): PendingIntent {
      // Opens the app's call screen through a deep link.
      val base = c.packageManager.getLaunchIntentForPackage(c.packageName) ?: Intent()
      val intent = base.apply {
        data = Uri.parse("frontend://live-call?wake=1&source=$source")
        action = Intent.ACTION_VIEW
        putExtra(EXTRA_WAKE, source)
        addFlags(
          Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
      }
      // The request code comes from the source string, so "wake" and "notification" get separate
      // PendingIntents, and FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
      val reqCode = source.hashCode()
      return PendingIntent.getActivity(
        c, reqCode, intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
  }
}
