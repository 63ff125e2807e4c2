// Stand-in for vosk-android (org.vosk.android): recognition events.
package org.vosk.android

interface RecognitionListener {
    fun onPartialResult(hypothesis: String)

    fun onResult(hypothesis: String)

    fun onFinalResult(hypothesis: String)

    fun onError(e: Exception)

    fun onTimeout()
}
