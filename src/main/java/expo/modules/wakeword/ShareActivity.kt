package expo.modules.wakeword

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

// Receives shared text (EXTRA_TEXT, capped at 2000 chars) and hands it to the
// app as a deep link plus an extra, so it's processed in JS. No UI.
class ShareActivity : Activity() {
  companion object { const val SHARED_TEXT = "zaki_shared_text" }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The text is capped before it is URL-encoded, which keeps the deep link bounded.
    val sharedText = intent?.getStringExtra(Intent.EXTRA_TEXT)?.take(2000)
    // Only forward when there is non-blank text.
    if (!sharedText.isNullOrBlank()) {
      // With no launch intent, a bare Intent is used and only the deep link decides the target.
      val deepLink = (packageManager.getLaunchIntentForPackage(packageName) ?: Intent()).apply {
        action = Intent.ACTION_VIEW
        // Uri.encode escapes characters such as & and #, so the text stays a single query value.
        data = Uri.parse("frontend://exchanger?shared=${Uri.encode(sharedText)}")
        // The same text is also sent as an extra, not encoded.
        putExtra(SHARED_TEXT, sharedText)
        addFlags(
          Intent.FLAG_ACTIVITY_NEW_TASK or
          Intent.FLAG_ACTIVITY_SINGLE_TOP or
          Intent.FLAG_ACTIVITY_CLEAR_TOP
        )
      }
      startActivity(deepLink)
    }
    // The activity always finishes, even when nothing was forwarded, so it shows no screen.
    finish()
  }
}
