/*
 * Pulls the sound track out of a video with ffmpeg, dropping the video stream and writing 16-bit
 * PCM WAV. Progress 0, then success or failure, are posted to the main looper.
 */
package com.lansadex.module_audio_converter.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.ReturnCode
import com.huawei.hms.audioeditor.sdk.AudioExtractCallBack
import java.io.File

/** Extracts a video's sound track; callbacks arrive on the main thread. */
object AudioSeparationUtils {
    /** Writes outDir/name.wav ([name] may already end in ".wav"). */
    fun extractAudio(context: Context, videoPath: String, outDir: String, name: String, callBack: AudioExtractCallBack) {
        val main = Handler(Looper.getMainLooper())
        // A name of "clip" or "clip.wav" both give outDir/clip.wav.
        val out = File(outDir, name.removeSuffix(".wav") + ".wav").path
        main.post { callBack.onProgress(0) }
        FFmpegKit.executeWithArgumentsAsync(arrayOf("-i", videoPath, "-vn", "-acodec", "pcm_s16le", out)) { s ->
            main.post {
                // Failure passes the return code, or -1 when ffmpeg gave none.
                if (ReturnCode.isSuccess(s.returnCode)) callBack.onSuccess(out)
                else callBack.onFail(s.returnCode?.value ?: -1)
            }
        }
    }
}
