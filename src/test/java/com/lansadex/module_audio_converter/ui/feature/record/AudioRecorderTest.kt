/*
 * Robolectric tests for the recorder screen. They check button states through a record and stop
 * cycle, playback, saving into filesDir/import and the home database, downloading, and the toasts
 * shown before anything is recorded. No audio is captured: while the screen is recording, the test
 * writes a 2-second AAC file at cacheDir/录音.aac, registers its duration, and advances the main
 * looper clock. That file's length is what the saved and downloaded copies are compared against.
 */
package com.lansadex.module_audio_converter.ui.feature.record

import android.os.Looper
import com.lansadex.lib_base.utils.FileUtils
import com.lansadex.module_audio_converter.data.database.AudioDatabase
import com.lansadex.testing.ffmpeg
import com.lansadex.testing.registerMedia
import com.lansadex.testing.waitFor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AudioRecorderTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shared shadow of the main looper. idleFor advances its clock, which drives the recording
     * timer and playback.
     */
    private val looper = shadowOf(Looper.getMainLooper())

    private fun open(): AudioRecorderActivity {
        // Both permissions are granted before the activity is built, so recording can start
        // without a prompt.
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.MANAGE_EXTERNAL_STORAGE")
        return Robolectric.buildActivity(AudioRecorderActivity::class.java).setup().get()
    }

    @Test
    fun recordsStopsPlaysAndSavesATake() {
        val activity = open()
        val b = activity.binding
        // Gives the enabled state of [start, stop, re-record] in that order.
        val enabled = { listOf(b.btnStart, b.btnStop, b.btnReRecorder).map { it.isEnabled } }
        b.btnStart.performClick()
        assertEquals(listOf(false, true, false), enabled())
        val take = ffmpeg(File(app.cacheDir, "录音.aac"), "-f", "lavfi", "-i", "sine=d=2", "-c:a", "aac")
        registerMedia(take.path, 2000)
        // Two seconds of looper time make the timer read "00:02".
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals("00:02", b.tvTime.text.toString())

        b.btnStop.performClick()
        // After stopping, only re-record is enabled.
        assertEquals(listOf(false, false, true), enabled())
        // The end time reads "00:02" only once the player has loaded the take.
        waitFor("player") { b.tvTimeEnd.text.toString() == "00:02" }
        b.btnPlay.performClick()
        assertEquals("暂停", b.btnPlay.text.toString())
        // Three seconds is longer than the 2000 ms take, so playback completes and the label
        // returns to "播放".
        looper.idleFor(Duration.ofSeconds(3))
        assertEquals("播放", b.btnPlay.text.toString())

        b.btnSave.performClick()
        val import = File(app.filesDir, "import").path
        // The save is done once any home row points under filesDir/import.
        waitFor("save") { homeList().any { it.path.startsWith(import) } }
        val entry = homeList().single { it.path.startsWith(import) }
        // Passing fileName as the message shows the actual name if the pattern does not match.
        assertTrue(entry.fileName, entry.fileName.matches(Regex("录音-\\d+\\.aac")))
        // The stored type, duration and size must match the AAC take, so the save is a full copy.
        assertEquals(listOf("audio/aac", 2000L, take.length()), listOf(entry.type, entry.duration, File(entry.path).length()))
        assertEquals("保存成功,已添加至首页", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())

        b.btnDownload.performClick()
        // The downloaded file is matched by its "录音-" prefix and by length, since the numeric part
        // of the name varies.
        waitFor("download") { FileUtils.downloadFile.listFiles()?.any { it.name.startsWith("录音-") && it.length() == take.length() } == true }
    }

    @Test
    fun saveOrDownloadBeforeATakeAsksToRecord() {
        val b = open().binding
        // The buttons are clicked in turn, and the count of i + 1 makes each wait stop only after
        // that click's own toast.
        listOf(b.btnSave, b.btnDownload).forEachIndexed { i, button ->
            button.performClick()
            waitFor("toast") { ShadowToast.shownToastCount() == i + 1 }
            assertEquals("请先录制", ShadowToast.getTextOfLatestToast())
        }
    }

    /**
     * Reads every home row off the test thread on Dispatchers.IO.
     */
    private fun homeList() = runBlocking(Dispatchers.IO) { AudioDatabase.getInstance().audioDao().getAll() }
}
