package expo.modules.wakeword

import android.service.voice.VoiceInteractionService

// Voice interaction service that lets the app act as the device's digital
// assistant; the sessions it runs come from AssistSessionService.
class AssistService : VoiceInteractionService()
