/*
 * Routes communication audio to a Bluetooth SCO input and reports when that link drops. On Android
 * S and later it uses setCommunicationDevice; on older versions it uses the SCO start call and
 * flag. linkedDevice is set only when bringUp succeeds, and it is cleared by tearDown or by a
 * detected loss. Because of this, tearDown after a loss does nothing, and each loss is reported
 * once. Call startObserving after bringUp so that a drop is seen. Call stopObserving before
 * discarding the object so that the listener or receiver is unregistered.
 */
package com.swmansion.audioapi.system

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import java.util.concurrent.Executor

/**
 * Routes communication audio to a Bluetooth SCO input so that it can be captured, and tells its
 * observer when a link that it brought up drops.
 */
@Suppress("DEPRECATION")
class BluetoothScoLink(private val context: Context) {
  private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

  /**
   * The listener and receiver callbacks read and write this field, and they may run on a thread
   * other than the caller's, so the field is volatile.
   */
  @Volatile
  private var linkedDevice: AudioDeviceInfo? = null
  private var deviceListener: AudioManager.OnCommunicationDeviceChangedListener? = null
  private var scoReceiver: BroadcastReceiver? = null

  fun bringUp(device: AudioDeviceInfo): Boolean {
    val up =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        audioManager.setCommunicationDevice(device)
      } else {
        // Below S, up means only that SCO was available off-call when asked, not that the link has
        // connected.
        audioManager.isBluetoothScoAvailableOffCall.also {
          if (it) {
            audioManager.startBluetoothSco()
            audioManager.isBluetoothScoOn = true
          }
        }
      }
    if (up) linkedDevice = device
    return up
  }

  /** Undoes a link that bringUp brought up; does nothing when none is up. */
  fun tearDown() {
    if (linkedDevice == null) return
    // This is cleared before the system calls, so a callback caused by this teardown finds null
    // and does not report a loss.
    linkedDevice = null
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      audioManager.clearCommunicationDevice()
    } else {
      audioManager.isBluetoothScoOn = false
      audioManager.stopBluetoothSco()
    }
  }

  fun startObserving(onLinkLost: () -> Unit) {
    // A second startObserving replaces the earlier registration instead of adding another one.
    stopObserving()
    // The lambda checks and clears in one place, so repeated change events for one drop call
    // onLinkLost only once.
    val linkLost = {
      if (linkedDevice != null) {
        linkedDevice = null
        onLinkLost()
      }
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      val listener = AudioManager.OnCommunicationDeviceChangedListener { device ->
        if (device?.id != linkedDevice?.id) linkLost()
      }
      // Executor(Runnable::run) runs the listener directly on whichever thread delivers the
      // change.
      audioManager.addOnCommunicationDeviceChangedListener(Executor(Runnable::run), listener)
      deviceListener = listener
    } else {
      val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
          // A missing extra defaults to the error state, which is not DISCONNECTED, so that
          // broadcast is ignored.
          val state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR)
          if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) linkLost()
        }
      }
      context.registerReceiver(receiver, IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED))
      scoReceiver = receiver
    }
  }

  /**
   * Each of the two registrations is removed only if it is present, so calling this with nothing
   * registered does nothing.
   */
  fun stopObserving() {
    deviceListener?.let { audioManager.removeOnCommunicationDeviceChangedListener(it) }
    deviceListener = null
    scoReceiver?.let { context.unregisterReceiver(it) }
    scoReceiver = null
  }
}
