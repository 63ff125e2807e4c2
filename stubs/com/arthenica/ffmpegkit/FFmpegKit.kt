// Stand-in for the ffmpeg-kit library (com.arthenica.ffmpegkit): runs Debian's ffmpeg/ffprobe.
package com.arthenica.ffmpegkit

import java.io.IOException

object FFmpegKit {
    /** Runs ffmpeg with [args] and waits for it. */
    @JvmStatic
    fun executeWithArguments(args: Array<String>) = FFmpegSession().exec("ffmpeg", "-y", "-hide_banner", *args)

    /** Runs ffmpeg on a new thread and calls [cb] on that thread when it ends. */
    @JvmStatic
    fun executeWithArgumentsAsync(args: Array<String>, cb: FFmpegSessionCompleteCallback) = FFmpegSession().also {
        Thread { cb.apply(it.exec("ffmpeg", "-y", "-hide_banner", *args)) }.start()
    }
}

object FFprobeKit {
    /** Runs ffprobe with [command] split at its spaces into arguments, e.g. a media file's path. */
    @JvmStatic
    fun execute(command: String) = executeWithArguments(command.split(" ").filter { it.isNotEmpty() }.toTypedArray())

    /** Runs ffprobe with [args] and waits for it. */
    @JvmStatic
    fun executeWithArguments(args: Array<String>) = FFprobeSession().exec("ffprobe", "-hide_banner", *args)
}

/** One program run: its exit code (null while running) and its stdout+stderr text. */
abstract class Session {
    @Volatile
    var returnCode: ReturnCode? = null
        internal set
    var output = ""
        internal set
}

private fun <T : Session> T.exec(vararg cmd: String): T {
    try {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        output = p.inputStream.bufferedReader().readText()
        returnCode = ReturnCode(p.waitFor())
    } catch (e: IOException) {
        output = e.toString()
        returnCode = ReturnCode(-1)
    }
    return this
}

class FFmpegSession internal constructor() : Session()

class FFprobeSession internal constructor() : Session()

class ReturnCode(val value: Int) {
    companion object {
        @JvmStatic
        fun isSuccess(rc: ReturnCode?) = rc?.value == 0
    }
}
