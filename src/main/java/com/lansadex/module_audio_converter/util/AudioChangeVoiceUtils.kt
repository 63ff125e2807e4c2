/*
 * Pitch-shifts a file with ffmpeg according to the chosen voice type and writes
 * outDir/fileName.wav. Through the callback posted to the main looper it reports progress 0, then
 * success or failure.
 */
package com.lansadex.module_audio_converter.util

import android.os.Handler
import android.os.Looper
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.ReturnCode
import com.huawei.hms.audioeditor.sdk.ChangeSoundCallback
import com.huawei.hms.audioeditor.sdk.ChangeVoiceOption.VoiceType
import java.io.File

/** Voice changing through ffmpeg pitch shifting; callbacks arrive on the main thread. */
object AudioChangeVoiceUtils {
    fun changeVoice(type: VoiceType, inputPath: String, outDir: String, fileName: String, callback: ChangeSoundCallback) {
        val main = Handler(Looper.getMainLooper())
        val k = when (type) {
            VoiceType.CUTE -> 1.5
            VoiceType.FEMALE -> 1.25
            VoiceType.MALE -> 0.8
            VoiceType.SEASONED -> 0.7
            VoiceType.MONSTER -> 0.55
        }
        // pitch times k at the same length; the monster also gets an echo
        val filter = "aresample=44100,asetrate=44100*$k,aresample=44100,atempo=1/$k" +
            if (type == VoiceType.MONSTER) ",aecho=0.8:0.8:40:0.5" else ""
        val out = File(outDir, "$fileName.wav").path
        main.post { callback.onProgress(0) }
        FFmpegKit.executeWithArgumentsAsync(arrayOf("-i", inputPath, "-af", filter, out)) { s ->
            main.post {
                if (ReturnCode.isSuccess(s.returnCode)) callback.onSuccess(out)
                else callback.onFail(s.returnCode?.value ?: -1)
            }
        }
    }
}
