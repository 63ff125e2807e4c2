// Stand-in for vosk-android (org.vosk.android): microphone recognition; no microphone here, so it hears nothing.
package org.vosk.android

import org.vosk.Recognizer

class SpeechService(recognizer: Recognizer, sampleRate: Float) {
    fun startListening(listener: RecognitionListener) {}

    fun stop() {}

    fun shutdown() {}

    fun setPause(paused: Boolean) {}
}
