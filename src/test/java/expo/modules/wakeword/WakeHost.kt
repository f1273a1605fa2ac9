/*
 * Plays the app's part for the wake-word module under Robolectric. It builds an activity and an
 * Expo AppContext that keeps onWake events, and instantiates the module class listed first in
 * expo-module.config.json. It also runs the package's lifecycle listeners and installs Mic as
 * every AudioRecord's source. call runs a module function and then deliver, which turns the
 * service starts and stops requested from the shadow application into a ServiceController's
 * create, onStartCommand and destroy. close stops listening if the service is still running.
 */
package expo.modules.wakeword

import android.Manifest
import android.app.Activity
import android.content.Intent
import backend.WakeBackend
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord

/**
 * Does the app's part for the module under Robolectric: Expo's (the module named in
 * expo-module.config.json, its events, the activity's lifecycle to WakeWordPackage's listeners),
 * the microphone's, and Android's (it runs the services that the module starts).
 */
class WakeHost(vararg audio: ShortArray, launch: Intent = Intent()) : AutoCloseable {
  val app = RuntimeEnvironment.getApplication()!!
  val activity: Activity = Robolectric.buildActivity(Activity::class.java, launch).setup().get()
  val events = CopyOnWriteArrayList<Map<String, Any?>?>()
  /**
   * The audio parts are joined in the order given.
   */
  val mic = Mic(audio.fold(ShortArray(0)) { all, part -> all + part })
  /**
   * Only onWake bodies are kept; all other events are dropped.
   */
  val appContext = AppContext(app, activity) { name, body -> if (name == "onWake") events += body }
  private val definition: ModuleDefinitionData
  var service: ServiceController<WakeWordService>? = null
    private set
  /**
   * Each onStartCommand gets the next id, starting at 1.
   */
  private var startId = 0

  init {
    val config = JSONObject(File("expo-module.config.json").readText())
    // Only the first module listed for Android is loaded.
    val module = Class.forName(config.getJSONObject("android").getJSONArray("modules").getString(0))
      .getDeclaredConstructor().newInstance() as Module
    module.appContext = appContext
    definition = module.definition()
    definition.onCreate()
    WakeWordPackage().createReactActivityLifecycleListeners(activity).forEach {
      it.onCreate(activity, null)
      it.onResume(activity)
    }
    // Granting the permission lets start open the microphone.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    ShadowAudioRecord.setSourceProvider { mic }
  }

  /** Calls a module function by name, as the app's JavaScript does, then lets Android act. */
  fun call(function: String, vararg args: Any?): Any? = definition.call(function, *args).also { deliver() }

  fun start(backend: WakeBackend, batterySaver: Boolean = false) =
    call("start", backend.url, TOKEN, 0.5, batterySaver)

  /** Runs the service starts and stops that the app asked of Android. */
  fun deliver() {
    val shadowApp = shadowOf(app)
    while (true) {
      val intent = shadowApp.nextStartedService ?: break
      // The first started intent creates the service with that intent, and later starts reuse the
      // running service.
      val running = service ?: Robolectric.buildService(WakeWordService::class.java, intent).create().also { service = it }
      running.get().onStartCommand(intent, 0, ++startId)
    }
    // A stop from outside or a stopSelf destroys the service and clears service, so the next start
    // builds a new one.
    val stopped = shadowApp.nextStoppedService != null
    service?.let {
      if (stopped || shadowOf(it.get()).isStoppedBySelf) {
        it.destroy()
        service = null
      }
    }
  }

  override fun close() {
    if (WakeWordService.isRunning) call("stop")
    // The wait lets the listening thread wind down before the next test.
    Thread.sleep(300)
  }

  /** The microphone: plays the audio once, then silence, at a hop each 10 ms. */
  class Mic(private val audio: ShortArray) : ShadowAudioRecord.AudioRecordSource {
    val reads = AtomicInteger()
    @Volatile var position = 0
      private set

    /**
     * Every read counts once, takes 10 ms, and always fills size samples, with zeros past the end
     * of the audio.
     */
    override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
      reads.incrementAndGet()
      try { Thread.sleep(10) } catch (_: InterruptedException) {}
      for (i in 0 until size) data[offset + i] = audio.getOrElse(position + i) { 0 }
      position += size
      return size
    }

    /**
     * Empty audio counts as done from the start.
     */
    val done get() = position >= audio.size
  }

  companion object {
    const val TOKEN = "test-token"

    /** The samples of a 16 kHz mono 16-bit WAV with a plain 44-byte header. */
    fun wav(file: File): ShortArray {
      val bytes = file.readBytes()
      // The sample count is the bytes after the header, halved, with an odd trailing byte dropped;
      // for example, a 32044-byte file gives 16000 samples, one second at 16 kHz.
      val pcm = ShortArray((bytes.size - 44) / 2)
      ByteBuffer.wrap(bytes, 44, pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm)
      return pcm
    }
  }
}
