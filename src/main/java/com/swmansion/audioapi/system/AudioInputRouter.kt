/*
 * Chooses which recordable input device capture uses: a caller-preferred device, or else the first
 * present type from a fixed priority list, and brings up a Bluetooth SCO link when the chosen
 * input is SCO. Capture sessions call acquireInputRoute and releaseInputRoute as a counted pair,
 * and the link is torn down once the count returns to zero. Device add and remove callbacks and
 * SCO link loss may trigger NativeInputRouting.rerouteActiveCapture on a background thread. The
 * preference and the count are guarded by inputSelectionLock.
 */
package com.swmansion.audioapi.system

import android.media.AudioDeviceInfo
import android.media.AudioManager
import java.util.concurrent.atomic.AtomicBoolean

class AudioInputRouter(
  private val audioManager: AudioManager,
  private val bluetoothScoLink: BluetoothScoLink,
  private val dispatchRouteChange: (RouteChangeReason) -> Unit,
) {
  /**
   * Prefers the device an open stream reported, falling back to the preference before any stream
   * has opened.
   */
  val currentInputDeviceId: Int?
    get() = activeInputDeviceId ?: preferredInputDeviceId

  @Volatile
  var activeInputDeviceId: Int? = null
    private set

  @Volatile
  var preferredInputDeviceId: Int? = null
    private set

  private val inputSelectionLock = Any()
  /**
   * Outstanding acquireInputRoute calls not yet released.
   */
  private var acquiredInputRouteCount = 0

  /**
   * Device chosen at the last acquire, so that followAddedInputDevices can skip a reroute that
   * would pick the same device.
   */
  @Volatile
  private var routedInputDeviceId: Int? = null

  init {
    // The callback reroutes capture when the SCO link drops while a Bluetooth input is selected.
    bluetoothScoLink.startObserving(::recoverLostBluetoothLink)
  }

  // Inputs that only the system itself may capture from.
  private val systemOnlyInputTypes = setOf(
    AudioDeviceInfo.TYPE_TELEPHONY,
    AudioDeviceInfo.TYPE_REMOTE_SUBMIX,
    AudioDeviceInfo.TYPE_FM_TUNER,
    AudioDeviceInfo.TYPE_TV_TUNER,
  )

  // Inputs picked automatically when none is preferred, in order of priority.
  private val automaticInputTypes = listOf(
    AudioDeviceInfo.TYPE_USB_DEVICE,
    AudioDeviceInfo.TYPE_USB_HEADSET,
    AudioDeviceInfo.TYPE_WIRED_HEADSET,
    AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
  )

  fun captureStreamOpened(deviceId: Int?) {
    // Repeated opens on the same device send no notification.
    if (deviceId == activeInputDeviceId) return

    activeInputDeviceId = deviceId
    dispatchRouteChange(RouteChangeReason.CONFIGURATION_CHANGE)
  }

  fun findInputDevice(deviceId: String): AudioDeviceInfo? =
    recordableInputs().firstOrNull { it.id.toString() == deviceId }

  fun recordableInputs(): List<AudioDeviceInfo> =
    audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS).filter { it.type !in systemOnlyInputTypes }

  fun setPreferredInputDevice(device: AudioDeviceInfo?): Boolean {
    val previousPreferredDeviceId: Int?
    synchronized(inputSelectionLock) {
      if (device?.id == preferredInputDeviceId) {
        return true
      }

      previousPreferredDeviceId = preferredInputDeviceId
      preferredInputDeviceId = device?.id
    }

    // The preference is stored before rerouting runs. If rerouting fails, the old value is
    // restored only if no concurrent call changed it: going from A to B then failing restores A,
    // but if another call set C meanwhile, C stays.
    if (NativeInputRouting.rerouteActiveCapture()) {
      return true
    }

    synchronized(inputSelectionLock) {
      if (preferredInputDeviceId == device?.id) {
        preferredInputDeviceId = previousPreferredDeviceId
      }
    }

    return false
  }

  fun followAddedInputDevices(addedDevices: Array<out AudioDeviceInfo>) {
    // An explicit preference turns off automatic switching.
    if (preferredInputDeviceId != null) return

    // Example: a wired headset is routed and a USB headset is plugged in. automaticInput returns
    // the USB one because it ranks higher, its id differs from routedInputDeviceId, and capture is
    // rerouted.
    val hasAutomaticChoice = addedDevices.any { it.isSource && it.type in automaticInputTypes }
    if (!hasAutomaticChoice) return

    val selectedDeviceId = automaticInput()?.id
    if (selectedDeviceId != null && selectedDeviceId != routedInputDeviceId) {
      rerouteActiveCaptureOffMainThread()
    }
  }

  fun acquireInputRoute(): InputRoute {
    val preferredDeviceId: Int?
    synchronized(inputSelectionLock) {
      acquiredInputRouteCount += 1
      preferredDeviceId = preferredInputDeviceId
    }

    if (preferredDeviceId == null) {
      routedInputDeviceId = automaticInputId()
      return InputRoute(deviceId = routedInputDeviceId, routed = true)
    }

    val preferredDevice = recordableInputs().firstOrNull { it.id == preferredDeviceId }
    // A preferred device that is no longer present still reports routed=true with its id. An SCO
    // device reports whether its link came up.
    val routed = preferredDevice == null || prepareCaptureRouting(preferredDevice)
    routedInputDeviceId = preferredDeviceId
    return InputRoute(deviceId = preferredDeviceId, routed = routed)
  }

  fun releaseInputRoute() {
    val shouldTearDown: Boolean
    synchronized(inputSelectionLock) {
      // Clamped so that an unmatched release cannot push the count below zero.
      acquiredInputRouteCount = maxOf(0, acquiredInputRouteCount - 1)
      shouldTearDown = acquiredInputRouteCount == 0
    }

    if (shouldTearDown) {
      bluetoothScoLink.tearDown()
      if (activeInputDeviceId != null) {
        activeInputDeviceId = null
        dispatchRouteChange(RouteChangeReason.CONFIGURATION_CHANGE)
      }
    }
  }

  fun recoverLostBluetoothLink() {
    if (bluetoothInputInUse() == null) return
    // Lets only one recovery reroute run at a time; the worker clears the flag in its finally
    // block.
    if (!linkRecoveryInFlight.compareAndSet(false, true)) return

    rerouteActiveCaptureOffMainThread {
      linkRecoveryInFlight.set(false)
    }
  }

  private val linkRecoveryInFlight = AtomicBoolean(false)

  private fun rerouteActiveCaptureOffMainThread(onFinished: () -> Unit = {}) {
    // Runs on a new thread so the caller does not wait on native rerouting.
    Thread {
      try {
        NativeInputRouting.rerouteActiveCapture()
      } finally {
        onFinished()
      }
    }.start()
  }

  private fun bluetoothInputInUse(): AudioDeviceInfo? {
    val preferredDeviceId = preferredInputDeviceId
    val selectedDevice =
      if (preferredDeviceId != null) {
        recordableInputs().firstOrNull { it.id == preferredDeviceId }
      } else {
        automaticInput()
      }

    return selectedDevice?.takeIf { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
  }

  fun forgetPreferredInputDeviceIfRemoved(removedDevices: Array<out AudioDeviceInfo>) {
    synchronized(inputSelectionLock) {
      // Returns early unless the removed devices include the preferred one.
      preferredInputDeviceId?.let { preferredDeviceId ->
        removedDevices.firstOrNull { it.id == preferredDeviceId }
      } ?: return

      preferredInputDeviceId = null
    }

    bluetoothScoLink.tearDown()
  }

  fun cleanup() {
    bluetoothScoLink.stopObserving()
    bluetoothScoLink.tearDown()
  }

  private fun automaticInput(): AudioDeviceInfo? {
    val inputDevices = recordableInputs()
    // The order of automaticInputTypes decides, not the order in which devices are listed.
    return automaticInputTypes.firstNotNullOfOrNull { type ->
      inputDevices.firstOrNull { it.type == type }
    }
  }

  private fun automaticInputId(): Int? {
    val device = automaticInput() ?: return null
    // When the SCO link fails to come up, it is torn down and the route carries no device id.
    if (!prepareCaptureRouting(device)) {
      bluetoothScoLink.tearDown()
      return null
    }
    return device.id
  }

  private fun prepareCaptureRouting(input: AudioDeviceInfo): Boolean {
    // Only SCO inputs need a link brought up.
    if (input.type != AudioDeviceInfo.TYPE_BLUETOOTH_SCO) return true
    return bluetoothScoLink.bringUp(input)
  }

  class InputRoute(
    val deviceId: Int?,
    val routed: Boolean,
  )
}
