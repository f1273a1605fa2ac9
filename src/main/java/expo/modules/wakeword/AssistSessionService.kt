package expo.modules.wakeword

import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import android.service.voice.VoiceInteractionSessionService

// Counterpart of VoiceInteractionService — vends the session that runs on
// invocation.
class AssistSessionService : VoiceInteractionSessionService() {
  /**
   * A fresh session is returned for every invocation.
   */
  override fun onNewSession(args: Bundle?): VoiceInteractionSession = AssistSession(this)
}
