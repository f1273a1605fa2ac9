/*
 * Exercises AudioInputRouter with the real BluetoothScoLink over Robolectric's AudioManager. Each
 * test replaces the shadow's input list and then acquires, releases or changes preferences. It
 * checks the picked device id, the communication device the link sets, and the reasons collected
 * from the router's callback. Reroutes are counted through the NativeInputRouting.reroutes
 * counter, and that count is taken as a difference around an action plus a fixed wait.
 */
package com.swmansion.audioapi.system

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioPort
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers

/** AudioInputRouter with the real BluetoothScoLink over Robolectric's AudioManager. */
@RunWith(RobolectricTestRunner::class)
class AudioInputRouterTest {
  private val app = RuntimeEnvironment.getApplication()
  private val audioManager = app.getSystemService(AudioManager::class.java)!!
  private val reasons = mutableListOf<RouteChangeReason>()
  /**
   * The trailing lambda receives every dispatched RouteChangeReason, and the tests assert on this
   * list.
   */
  private val router = AudioInputRouter(audioManager, BluetoothScoLink(app)) { reasons += it }

  /**
   * Ids become 100 plus the type constant, so devices of different types get distinct ids, while
   * two devices of the same type would share one.
   */
  private fun device(type: Int): AudioDeviceInfo = AudioDeviceInfoBuilder.newBuilder().setType(type).build().also {
    // Robolectric builds output ports, all with id 0: make each an input with an id of its own.
    val port = ReflectionHelpers.getField<Any>(it, "mPort")
    ReflectionHelpers.setField(port, "mRole", AudioPort.ROLE_SOURCE)
    ReflectionHelpers.setField(port, "mType", AudioDeviceInfo.convertDeviceTypeToInternalInputDevice(type))
    ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(port, "mHandle"), "mId", 100 + type)
  }
  private val builtIn = device(AudioDeviceInfo.TYPE_BUILTIN_MIC)
  private val usbDevice = device(AudioDeviceInfo.TYPE_USB_DEVICE)
  private val usbHeadset = device(AudioDeviceInfo.TYPE_USB_HEADSET)
  private val wired = device(AudioDeviceInfo.TYPE_WIRED_HEADSET)
  private val sco = device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)

  /**
   * This replaces the whole input list, so devices from an earlier call in the same test are gone
   * unless they are listed again.
   */
  private fun inputs(vararg devices: AudioDeviceInfo) = shadowOf(audioManager).setInputDevices(devices.toList())

  /** The reroutes asked of the engine while [action] runs (they may run on another thread). */
  private fun reroutes(action: () -> Unit): Int {
    // The counter keeps growing across actions, so only the difference between before and after is
    // attributed to the action.
    val before = NativeInputRouting.reroutes.get()
    action()
    // Reroutes may happen on another thread; one that lands after these 300 ms is not counted.
    Thread.sleep(300)
    return NativeInputRouting.reroutes.get() - before
  }

  @Test
  fun choosesAmongRecordableInputs() {
    // These types are present as inputs but must be left out of recordableInputs, and
    // findInputDevice must not return them.
    val systemOnly = listOf(AudioDeviceInfo.TYPE_TELEPHONY, AudioDeviceInfo.TYPE_REMOTE_SUBMIX,
      AudioDeviceInfo.TYPE_FM_TUNER, AudioDeviceInfo.TYPE_TV_TUNER).map(::device)
    inputs(builtIn, *systemOnly.toTypedArray(), wired)
    assertEquals(listOf(builtIn, wired), router.recordableInputs())
    assertSame(wired, router.findInputDevice(wired.id.toString()))
    assertNull(router.findInputDevice(systemOnly[0].id.toString()))

    // Setting a new preference reroutes once, while setting the same preference again asks for no
    // reroute.
    assertEquals(1, reroutes { assertTrue(router.setPreferredInputDevice(wired)) })
    assertEquals(wired.id, router.preferredInputDeviceId)
    assertEquals(0, reroutes { assertTrue(router.setPreferredInputDevice(wired)) })
    router.setPreferredInputDevice(null)
    assertNull(router.preferredInputDeviceId)
  }

  @Test
  fun automaticPickFollowsPriority() {
    // The list is in expected priority order, highest first. It is passed reversed so that list
    // order cannot decide the pick. Each pass drops the winner: the first pass sees builtIn, sco,
    // wired, usbHeadset and usbDevice, and must pick usbDevice.
    val order = mutableListOf(usbDevice, usbHeadset, wired, sco)
    while (order.isNotEmpty()) {
      inputs(builtIn, *order.reversed().toTypedArray())
      assertEquals(order.first().id, router.acquireInputRoute().deviceId)
      router.releaseInputRoute()
      order.removeAt(0)
    }
  }

  @Test
  fun bluetoothLinkStaysUpUntilTheLastRelease() {
    inputs(builtIn, sco)
    // There are two acquires, so the SCO link must survive the first release and go down only on
    // the second. An extra release, followed by a fresh acquire and release pair, must still end
    // with no communication device.
    router.acquireInputRoute()
    val route = router.acquireInputRoute()
    assertEquals(sco.id, route.deviceId)
    assertTrue(route.routed)
    assertSame(sco, audioManager.communicationDevice)

    router.releaseInputRoute()
    assertSame(sco, audioManager.communicationDevice)
    router.releaseInputRoute()
    assertNull(audioManager.communicationDevice)
    router.releaseInputRoute()
    router.acquireInputRoute()
    router.releaseInputRoute()
    assertNull(audioManager.communicationDevice)
  }

  @Test
  fun captureStreamChangesAreDispatched() {
    inputs(builtIn)
    router.acquireInputRoute()
    // Opening the same device twice dispatches only one CONFIGURATION_CHANGE. Releasing then
    // dispatches a second reason and clears the active id.
    router.captureStreamOpened(builtIn.id)
    router.captureStreamOpened(builtIn.id)
    assertEquals(listOf(RouteChangeReason.CONFIGURATION_CHANGE), reasons)
    router.releaseInputRoute()
    assertEquals(2, reasons.size)
    assertNull(router.activeInputDeviceId)
  }

  @Test
  fun cleanupTearsDownAndStopsObserving() {
    inputs(sco)
    router.acquireInputRoute()
    // After cleanup, a system communication-device change must cause no reroute, because the link
    // is down and no longer observed.
    router.cleanup()
    assertNull(audioManager.communicationDevice)
    assertEquals(0, reroutes { shadowOf(audioManager).callOnCommunicationDeviceChangedListeners(builtIn) })
  }

  @Test
  fun addedDevicesAreFollowedOnlyWithoutAPreference() {
    inputs(builtIn)
    router.acquireInputRoute()
    // With builtIn active, a re-added builtIn causes no reroute and a newly added wired does.
    // After re-acquiring, wired is already the pick, so adding it again does nothing. Once a
    // preference is set, even a higher-priority USB device is not followed.
    inputs(builtIn, wired)
    assertEquals(0, reroutes { router.followAddedInputDevices(arrayOf(builtIn)) })
    assertEquals(1, reroutes { router.followAddedInputDevices(arrayOf(wired)) })
    router.releaseInputRoute()
    router.acquireInputRoute()
    assertEquals(0, reroutes { router.followAddedInputDevices(arrayOf(wired)) })

    router.setPreferredInputDevice(builtIn)
    inputs(builtIn, wired, usbDevice)
    assertEquals(0, reroutes { router.followAddedInputDevices(arrayOf(usbDevice)) })
  }

  @Test
  fun aRemovedPreferenceIsForgotten() {
    inputs(builtIn, wired, sco)
    router.setPreferredInputDevice(sco)
    router.acquireInputRoute()
    // Removing some other device keeps both the preference and the SCO link. Removing the
    // preferred device forgets it and takes the link down.
    router.forgetPreferredInputDeviceIfRemoved(arrayOf(wired))
    assertEquals(sco.id, router.preferredInputDeviceId)
    assertSame(sco, audioManager.communicationDevice)

    router.forgetPreferredInputDeviceIfRemoved(arrayOf(sco))
    assertNull(router.preferredInputDeviceId)
    assertNull(audioManager.communicationDevice)
  }

  @Test
  fun aLostBluetoothLinkIsRecoveredOnlyWhileInUse() {
    inputs(builtIn, sco)
    router.acquireInputRoute()
    // While SCO is held, the system moving to builtIn counts as a lost link, and the router
    // reroutes once.
    assertEquals(1, reroutes { shadowOf(audioManager).callOnCommunicationDeviceChangedListeners(builtIn) })

    inputs(builtIn, wired, sco)
    router.setPreferredInputDevice(sco)
    router.acquireInputRoute()
    // With the preference moved to wired, SCO is no longer in use, so a later change to no device
    // triggers no reroute.
    router.setPreferredInputDevice(wired)
    assertEquals(0, reroutes { shadowOf(audioManager).callOnCommunicationDeviceChangedListeners(null) })
  }
}
