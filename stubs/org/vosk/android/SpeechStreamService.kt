// Stand-in for vosk-android (org.vosk.android): recognizes an audio stream on its own thread.
package org.vosk.android

import android.os.Handler
import android.os.Looper
import java.io.InputStream
import org.vosk.Recognizer

class SpeechStreamService(private val recognizer: Recognizer, private val input: InputStream, sampleRate: Float) {
    @Volatile
    private var stopped = false

    /** Feeds the stream to the recognizer, then reports each utterance's result, the last as the final one (or the error), on the main thread. */
    fun start(listener: RecognitionListener) {
        val main = Handler(Looper.getMainLooper())
        Thread {
            try {
                val buf = ByteArray(4096)
                input.use {
                    while (!stopped) {
                        val n = it.read(buf)
                        if (n < 0) break
                        recognizer.acceptWaveForm(buf, n)
                    }
                }
                if (!stopped) recognizer.utteranceResults().let { results ->
                    main.post {
                        if (!stopped) results.dropLast(1).forEach(listener::onResult)
                        if (!stopped) listener.onFinalResult(results.last())
                    }
                }
            } catch (e: Exception) {
                main.post { if (!stopped) listener.onError(e) }
            }
        }.start()
    }

    /** Ends the run; no more events are reported. */
    fun stop() {
        stopped = true
    }
}
