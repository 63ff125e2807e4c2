/*
 * Wraps one TextToSpeech engine. init must run first, because speak, synthesizeToFile and release
 * all use the lateinit engine and throw before it is set. onInit reports whether the engine came
 * up.
 */
package com.lansadex.module_audio_converter.ui.feature.tts

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.io.File

/** Wraps the system TextToSpeech engine. */
class TTSHelper {
    private lateinit var tts: TextToSpeech

    fun init(context: Context, onInit: (Boolean) -> Unit) {
        tts = TextToSpeech(context) { onInit(it == TextToSpeech.SUCCESS) }
    }

    fun speak(text: String) {
        // QUEUE_FLUSH drops anything still queued, so a new call cuts off the previous speech.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "speak")
    }

    /** Writes the speech to [path] (utterance id = path); states arrive on the engine's thread. */
    fun synthesizeToFile(text: String, path: String, onState: (TTSState) -> Unit) {
        val file = File(path)
        file.parentFile?.mkdirs()
        // The engine keeps a single listener, so a later call replaces this one and the earlier
        // file's callbacks stop arriving; matching the id ignores other utterances.
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {
                if (utteranceId == path) onState(TTSState.Start)
            }

            override fun onDone(utteranceId: String?) {
                if (utteranceId == path) onState(TTSState.Done(path))
            }

            override fun onError(utteranceId: String?) {
                if (utteranceId == path) onState(TTSState.Error)
            }
        })
        // An immediate ERROR means no callback will follow, so the failure is reported here.
        if (tts.synthesizeToFile(text, null, file, path) == TextToSpeech.ERROR) onState(TTSState.Error)
    }

    fun release() {
        tts.stop()
        tts.shutdown()
    }

    sealed class TTSState {
        object Start : TTSState()
        data class Done(val path: String) : TTSState()
        object Error : TTSState()
    }
}
