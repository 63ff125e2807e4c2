package com.lansadex.testing

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

/** Makes a media file with Debian's ffmpeg, e.g. ffmpeg(out, "-f", "lavfi", "-i", "sine=duration=3"). */
fun ffmpeg(output: File, vararg args: String): File {
    output.parentFile?.mkdirs()
    val process = ProcessBuilder(listOf("ffmpeg", "-y", "-hide_banner", "-loglevel", "error") + args + output.path)
        .redirectErrorStream(true).start()
    val log = process.inputStream.bufferedReader().readText()
    assertTrue("ffmpeg failed: $log", process.waitFor() == 0)
    return output
}

/** Runs the main looper until [condition] holds, letting background threads work (30 s at most). */
fun waitFor(what: String = "condition", condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

/** Lets Robolectric's MediaPlayer open [path] as media of [durationMs]. */
fun registerMedia(path: String, durationMs: Int) =
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(durationMs, 0))
