package expo.modules.wakeword

import android.content.Intent
import android.speech.RecognitionService
import android.speech.SpeechRecognizer

// A minimal speech-recognition service that performs no recognition itself:
// every request is declined with a client error.
class AssistRecognitionService : RecognitionService() {
    /**
     * Declining at once with ERROR_CLIENT means a client never waits on this service; no
     * recognition is ever started.
     */
    override fun onStartListening(recognizerIntent: Intent?, listener: Callback?) {
        // Speech is handled inside the app when it opens; decline here.
        listener?.error(SpeechRecognizer.ERROR_CLIENT)
    }
    /**
     * Nothing is running, so there is nothing to cancel or stop.
     */
    override fun onCancel(listener: Callback?) {}
    override fun onStopListening(listener: Callback?) {}
}
