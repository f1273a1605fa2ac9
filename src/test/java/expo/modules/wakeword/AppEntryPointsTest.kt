/*
 * Drives the app's entry points through WakeHost, the real activities and services, and
 * Robolectric shadows. The tests cover the lock-screen flags set from the wake extra, keyguard
 * unlock answers, one-time launch and shared-text hand-off, the share activity, the assistant
 * session and recognition services, and the settings helpers with their fallback. Module functions
 * are called by name on the host, and started activities are read off the shadow application's
 * queue. Every host is closed after each test so that no listening service carries over.
 */
package expo.modules.wakeword

import android.app.INotificationManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.AttributionSource
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.speech.IRecognitionListener
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import expo.modules.kotlin.Promise
import java.lang.reflect.Proxy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Lock screen, launch hand-off, sharing, assistant and settings, each through the app's own entry. */
@RunWith(RobolectricTestRunner::class)
class AppEntryPointsTest {
  private val app = RuntimeEnvironment.getApplication()
  private val hosts = mutableListOf<WakeHost>()

  /**
   * Closing stops a service that is still running, so the next test starts with nothing running.
   */
  @After fun close() = hosts.forEach { it.close() }

  private fun host(launch: Intent = Intent()) = WakeHost(launch = launch).also { hosts += it }
  /**
   * The wake extra's value is the source that the app hands back, such as wake, notification or
   * boot.
   */
  private fun wake(source: String) = Intent().putExtra("zaki_wake", source)
  /**
   * This pops the next started activity and yields null when none was started.
   */
  private fun started() = shadowOf(app).nextStartedActivity

  @Test
  fun wakeIntentShowsTheAppOverTheKeyguardUntilReleased() {
    val host = host(wake("wake"))
    val activity = shadowOf(host.activity)
    // An activity launched with the wake extra must both show over the keyguard and turn the
    // screen on.
    assertTrue(activity.showWhenLocked && activity.turnScreenOn)
    val notifications = app.getSystemService(NotificationManager::class.java)!!
    // A notification is posted under this id so the test can check that releaseLockScreen cancels
    // it.
    notifications.notify(7302, Notification.Builder(app, "wake_alert").build())

    host.call("releaseLockScreen")
    assertFalse(activity.showWhenLocked || activity.turnScreenOn)
    assertNull(shadowOf(notifications).getNotification(7302))
  }

  @Test
  fun onlyAnIntentWithTheWakeExtraShowsOverTheKeyguard() {
    val host = host()
    assertFalse(shadowOf(host.activity).showWhenLocked)
    val newIntent = wake("notification")
    // The package supplies exactly one lifecycle listener. Its onNewIntent must adopt the new
    // intent and apply the lock-screen flags.
    WakeWordPackage().createReactActivityLifecycleListeners(host.activity).single().onNewIntent(newIntent)
    assertSame(newIntent, host.activity.intent)
    assertTrue(shadowOf(host.activity).showWhenLocked)
  }

  @Test
  fun unlockFollowsTheKeyguard() {
    val host = host()
    val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
    val answers = mutableListOf<Any?>()
    // The promise appends every resolved value to answers.
    val promise = Promise { answers += it }
    // While unlocked, requestUnlock answers true at once. While locked, the answer waits for the
    // keyguard: it gives false when the keyguard stays locked and true when it unlocks, which
    // yields true, false, true.
    host.call("requestUnlock", promise)
    assertEquals(false, host.call("isDeviceLocked"))

    keyguard.setKeyguardLocked(true)
    assertEquals(true, host.call("isDeviceLocked"))
    host.call("requestUnlock", promise)
    keyguard.setKeyguardLocked(true)
    host.call("requestUnlock", promise)
    keyguard.setKeyguardLocked(false)
    assertEquals(listOf(true, false, true), answers)
  }

  @Test
  fun launchExtrasAreHandedOverOnce() {
    val host = host(wake("boot").putExtra("zaki_shared_text", "hello"))
    // Each value is handed out once, and the second consume returns null.
    assertEquals("boot", host.call("consumeLaunch"))
    assertNull(host.call("consumeLaunch"))
    assertEquals("hello", host.call("consumeSharedText"))
    assertNull(host.call("consumeSharedText"))

    host.activity.intent = wake("boot").putExtra("zaki_shared_text", "hello")
    // Without a current activity, both consumes return null even though the intent still carries
    // the extras.
    host.appContext.currentActivity = null
    assertNull(host.call("consumeLaunch"))
    assertNull(host.call("consumeSharedText"))
  }

  /**
   * Runs ShareActivity through its whole setup with a plain-text send intent.
   */
  private fun share(text: String): ShareActivity {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    return Robolectric.buildActivity(ShareActivity::class.java, send).setup().get()
  }

  @Test
  fun sharedTextOpensTheExchanger() {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
    // The manifest must route a plain-text send to ShareActivity.
    assertEquals(ShareActivity::class.java.name, app.packageManager.resolveActivity(send, 0)!!.activityInfo.name)

    // The text has spaces, an ampersand and a hash, so it only survives if the query parameter is
    // encoded, and it must decode back unchanged.
    val text = "1 kg & 2 L #milk"
    assertTrue(share(text).isFinishing)
    val opened = started()
    assertEquals("frontend://exchanger?shared=" + Uri.encode(text), opened.dataString)
    assertEquals(text, opened.data!!.getQueryParameter("shared"))
    assertEquals(text, opened.getStringExtra("zaki_shared_text"))

    // A 2500-character share arrives in the extra cut to its first 2000 characters.
    share("x".repeat(2500))
    assertEquals("x".repeat(2000), started().getStringExtra("zaki_shared_text"))

    // Whitespace-only text finishes the activity without opening anything.
    assertTrue(share("  ").isFinishing)
    assertNull(started())
  }

  @Test
  fun theAssistantOpensTheLiveCall() {
    val info = app.packageManager.getServiceInfo(ComponentName(app, AssistService::class.java), PackageManager.GET_META_DATA)
    // The service's metadata must point at the voice-interaction XML. The parser is advanced to
    // its element before the attributes are read.
    assertEquals(R.xml.wake_voice_interaction, info.metaData.getInt("android.voice_interaction"))
    val xml = info.loadXmlMetaData(app.packageManager, "android.voice_interaction")
    while (xml.name != "voice-interaction-service") xml.next()
    val android = "http://schemas.android.com/apk/res/android"
    assertEquals(AssistSessionService::class.java.name, xml.getAttributeValue(android, "sessionService"))
    assertEquals(AssistRecognitionService::class.java.name, xml.getAttributeValue(android, "recognitionService"))

    // The session is created with null arguments; showing it must open the live call with the
    // assist source.
    val session = Robolectric.buildService(AssistSessionService::class.java).create().get().onNewSession(null)
    shadowOf(session).create()
    session.show(null, 0)
    val opened = shadowOf(session).lastAssistantActivityIntent!!
    assertEquals("frontend://live-call?wake=1&source=assist", opened.dataString)
    assertEquals("assist", opened.getStringExtra("zaki_wake"))
  }

  @Test
  fun theRecognitionServiceDeclines() {
    val errors = mutableListOf<Int>()
    // The proxy records onError codes and returns null for every call, which is enough because the
    // listener's methods return nothing.
    val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IRecognitionListener::class.java)) { _, method, args ->
      if (method.name == "onError") errors.add(args[0] as Int)
      null
    } as IRecognitionListener
    val service = Robolectric.buildService(AssistRecognitionService::class.java).create().get()
    // The system's binder would first check its caller's permissions, which Robolectric can't.
    val callback = RecognitionService.Callback::class.java
      .getDeclaredConstructor(RecognitionService::class.java, IRecognitionListener::class.java, AttributionSource::class.java)
      .apply { isAccessible = true }.newInstance(service, listener, app.attributionSource)
    // The private onStartListening is invoked directly with the hand-built callback, so that no
    // binder is involved.
    RecognitionService::class.java.getDeclaredMethod("onStartListening", Intent::class.java, RecognitionService.Callback::class.java)
      .apply { isAccessible = true }.invoke(service, Intent(), callback)
    // The service must decline with ERROR_CLIENT, reported once.
    assertEquals(listOf(SpeechRecognizer.ERROR_CLIENT), errors)
  }

  @Test
  fun defaultAssistantFollowsTheSecureSetting() {
    val host = host()
    assertEquals(false, host.call("isDefaultAssistant"))
    // The setting holds a flattened component. Another package's component gives false, and this
    // package's AssistService gives true.
    Settings.Secure.putString(app.contentResolver, "voice_interaction_service", "com.other/.Assist")
    assertEquals(false, host.call("isDefaultAssistant"))
    Settings.Secure.putString(app.contentResolver, "voice_interaction_service", "${app.packageName}/.AssistService")
    assertEquals(true, host.call("isDefaultAssistant"))
    host.call("openAssistantSettings")
    assertEquals("android.settings.VOICE_INPUT_SETTINGS", started().action)
  }

  @Test
  fun settingsHelpersOpenTheirScreensOrTheAppDetails() {
    val host = host()
    val pkg = Uri.parse("package:${app.packageName}")
    // The system's notification service answers whether full-screen intents are allowed.
    val system = ReflectionHelpers.getStaticField<Any>(NotificationManager::class.java, "sService")
    // The proxy answers every call with allowed, so canUseFullScreenIntent must echo it both ways.
    for (allowed in listOf(true, false)) {
      ReflectionHelpers.setStaticField(NotificationManager::class.java, "sService",
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(INotificationManager::class.java)) { _, _, _ -> allowed })
      assertEquals(allowed, host.call("canUseFullScreenIntent"))
    }
    // The original service is restored so that later calls in the test reach it again.
    ReflectionHelpers.setStaticField(NotificationManager::class.java, "sService", system)
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    assertEquals(true, host.call("isIgnoringBatteryOptimizations"))

    host.call("openFullScreenIntentSettings")
    // Both helpers open their own screen with the app's package URI as data.
    started().let { assertEquals("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT" to pkg, it.action to it.data) }
    host.call("requestIgnoreBatteryOptimizations")
    started().let { assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS" to pkg, it.action to it.data) }

    // Only the app's details page can open: the helpers fall back to it.
    shadowOf(app).checkActivities(true)
    // The only activity registered is one handling the details-settings action with a package URI,
    // so the helper falls back to it.
    val details = ComponentName("com.android.settings", "AppDetails")
    shadowOf(app.packageManager).addActivityIfNotPresent(details)
    shadowOf(app.packageManager).addIntentFilterForActivity(details,
      IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("package") })
    host.call("requestIgnoreBatteryOptimizations")
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().action)
  }
}
