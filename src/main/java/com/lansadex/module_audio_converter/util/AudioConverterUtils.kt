/*
 * Converts audio with ffmpeg. The WAV, MP3 and FLAC entry points each call convert with an
 * extension and an encoder. convert reports through the callback on the main looper: onProgress(0)
 * before starting, then onProgress(100) and onSuccess, or onFail with the return code.
 */
package com.lansadex.module_audio_converter.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.ReturnCode
import com.huawei.hms.audioeditor.sdk.OnTransformCallBack
import java.io.File

/** Format conversion through ffmpeg; callbacks arrive on the main thread. */
object AudioConverterUtils {
    fun converterToWAV(context: Context, inputPath: String, outputPath: String, callBack: OnTransformCallBack) =
        convert(inputPath, outputPath, "wav", "pcm_s16le", callBack)

    fun converterToMP3(context: Context, inputPath: String, outputPath: String, callBack: OnTransformCallBack) =
        convert(inputPath, outputPath, "mp3", "libmp3lame", callBack)

    fun converterToFLAC(context: Context, inputPath: String, outputPath: String, callBack: OnTransformCallBack) =
        convert(inputPath, outputPath, "flac", "flac", callBack)

    /** Writes [output] with its extension replaced by [ext]; an existing target fails with 1006. */
    private fun convert(input: String, output: String, ext: String, codec: String, cb: OnTransformCallBack) {
        val main = Handler(Looper.getMainLooper())
        // For example, output /a/b/song.mp3 with ext wav becomes /a/b/song.wav.
        val out = File(output).run { File(parent, "$nameWithoutExtension.$ext") }
        if (out.exists()) {
            main.post { cb.onFail(1006, "file exists") }
            return
        }
        // The target directory is created so ffmpeg can write the file.
        out.parentFile?.mkdirs()
        main.post { cb.onProgress(0) }
        FFmpegKit.executeWithArgumentsAsync(arrayOf("-i", input, "-c:a", codec, out.path)) { s ->
            main.post {
                if (ReturnCode.isSuccess(s.returnCode)) {
                    cb.onProgress(100)
                    cb.onSuccess(out.path)
                } else {
                    // A missing return code becomes -1, and the session's output log is passed
                    // along as the message.
                    cb.onFail(s.returnCode?.value ?: -1, s.output)
                }
            }
        }
    }
}
