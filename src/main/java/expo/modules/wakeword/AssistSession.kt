package expo.modules.wakeword

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.service.voice.VoiceInteractionSession

// Runs each time the user invokes the app as the assistant. Simply opens the
// app's live-call screen and hides the session.
@Suppress("DEPRECATION")
class AssistSession(context: Context) : VoiceInteractionSession(context) {

  override fun onShow(args: Bundle?, showFlags: Int) {
    super.onShow(args, showFlags)
    // With no launch intent for the package, a bare Intent is used and only the deep link decides
    // the target.
    val intent = (context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent()).apply {
      action = Intent.ACTION_VIEW
      data = Uri.parse("frontend://live-call?wake=1&source=assist")
      putExtra(WakeWordService.EXTRA_WAKE, "assist")
      // These flags reuse an existing instance of the activity instead of stacking a new one on
      // each invocation.
      addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK or
          Intent.FLAG_ACTIVITY_SINGLE_TOP or
          Intent.FLAG_ACTIVITY_CLEAR_TOP
      )
    }
    try {
      // This call can throw when the session may not start activities; the plain start below is
      // then tried instead.
      startAssistantActivity(intent)
    } catch (e: Exception) {
      // Fallback if the assistant launch path is rejected.
      context.startActivity(intent)
    }
    // Hidden after the launch attempt, whether or not it succeeded, so the session never stays on
    // screen.
    hide()
  }
}
