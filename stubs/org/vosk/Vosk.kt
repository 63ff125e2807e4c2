// Stand-in for the Vosk speech recognizer (org.vosk): recognition runs Debian's pocketsphinx (English model).
package org.vosk

import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.ReturnCode
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import org.json.JSONObject

enum class LogLevel { WARNINGS, INFO, DEBUG }

object LibVosk {
    /** pocketsphinx's log is discarded whatever the level. */
    @JvmStatic
    fun setLogLevel(level: LogLevel) {}
}

/** An unpacked model folder; recognition itself uses pocketsphinx's own English model, so closing frees nothing. */
class Model(val path: String) : AutoCloseable {
    override fun close() {}
}

/** Collects 16-bit mono PCM (or a whole WAV file) at [sampleRate] and decodes it with pocketsphinx. */
class Recognizer(model: Model?, private val sampleRate: Float) : AutoCloseable {
    private val audio = ByteArrayOutputStream()

    /** Buffers the bytes; utterances are told apart only once the whole stream is decoded, so it answers false. */
    fun acceptWaveForm(data: ByteArray, len: Int): Boolean {
        audio.write(data, 0, len)
        return false
    }

    /** Decodes the buffered audio into one `{"text": …}` result per utterance (pocketsphinx's lines), the last one final. */
    internal fun utteranceResults() = decode().ifEmpty { listOf("") }.map { JSONObject().put("text", it).toString() }

    /** Drops the buffered audio. */
    override fun close() = audio.reset()

    private fun decode(): List<String> {
        val bytes = audio.toByteArray()
        audio.reset()
        if (bytes.isEmpty()) return emptyList()
        val wav = bytes.size > 4 && String(bytes, 0, 4, Charsets.US_ASCII) == "RIFF"
        val src = File.createTempFile("vosk", if (wav) ".wav" else ".raw").apply { writeBytes(bytes) }
        val pcm = File.createTempFile("vosk", ".pcm")
        try {
            val rate = (if (sampleRate > 0) sampleRate.toInt() else 16000).toString()
            val input = if (wav) arrayOf("-i", src.path) else arrayOf("-f", "s16le", "-ar", rate, "-ac", "1", "-i", src.path)
            val s = FFmpegKit.executeWithArguments(input + arrayOf("-ar", "16000", "-ac", "1", "-f", "s16le", pcm.path))
            if (!ReturnCode.isSuccess(s.returnCode)) throw IOException(s.output)
            val p = ProcessBuilder("pocketsphinx_continuous", "-infile", pcm.path, "-logfn", "/dev/null")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val utterances = p.inputStream.bufferedReader().readLines().filter { it.isNotBlank() }
            if (p.waitFor() != 0) throw IOException("pocketsphinx_continuous exited with ${p.exitValue()}")
            return utterances
        } finally {
            src.delete()
            pcm.delete()
        }
    }
}
