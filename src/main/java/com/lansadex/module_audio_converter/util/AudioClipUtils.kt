package com.lansadex.module_audio_converter.util

import android.os.Handler
import android.os.Looper
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegSession
import java.util.Locale

/** Cuts a time range out of an audio file, re-encoding so the cut is exact. */
object AudioClipUtils {
    /** Clips [startTimeMillis]..[endTimeMillis]; [callback] gets the session on the main thread. */
    fun clipAsync(inputPath: String, outputPath: String, startTimeMillis: Long, endTimeMillis: Long, callback: (FFmpegSession) -> Unit) {
        val sec = { ms: Long -> "%.3f".format(Locale.US, ms / 1000.0) }
        val args = arrayOf("-ss", sec(startTimeMillis), "-to", sec(endTimeMillis), "-i", inputPath, outputPath)
        FFmpegKit.executeWithArgumentsAsync(args) { s -> Handler(Looper.getMainLooper()).post { callback(s) } }
    }
}
