package com.lansadex.module_audio_converter.ui.feature.crop

import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.lansadex.lib_base.utils.FileUtils
import com.lansadex.module_audio_converter.R
import com.lansadex.module_audio_converter.data.database.AudioDatabase
import com.lansadex.module_audio_converter.data.database.AudioEntity
import com.lansadex.testing.ffmpeg
import com.lansadex.testing.registerMedia
import com.lansadex.testing.waitFor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

@RunWith(RobolectricTestRunner::class)
class AudioCroppingActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun open(file: File): AudioCroppingActivity {
        // Registered before start so the player reports 10000 ms, which is what the wait below
        // looks for. This holds even for the unreadable file in the last test.
        registerMedia(file.path, 10000)
        AudioCroppingActivity.start(app, AudioEntity(3, file.nameWithoutExtension, 1, file.length(), file.name,
            file.path, Uri.fromFile(file).toString(), 10000, "audio/x-wav"))
        // Granted before the activity is built so its setup sees the permission.
        shadowOf(app).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE")
        val activity = Robolectric.buildActivity(AudioCroppingActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // A seek bar max of 10000 means the player is prepared and the clip view is ready to be
        // measured.
        waitFor("prepared") { activity.binding.seekBar.max == 10000 }
        return activity
    }

    private fun tenSeconds() = ffmpeg(File(app.filesDir, "ten.wav"), "-f", "lavfi", "-i", "sine=duration=10")

    /**
     * The !! fails the test at once if audioClip has no child with that id.
     */
    private fun AudioCroppingActivity.handle(id: Int) = binding.audioClip.findViewById<View>(id)!!

    /**
     * Gives the pair (start text, end text), for example "00:02" to "00:09".
     */
    private fun AudioCroppingActivity.range() =
        binding.tvDurationStart.text.toString() to binding.tvDurationEnd.text.toString()

    private fun tip() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

    /**
     * Prints only the container duration as a bare number (csv=p=0). readText blocks until ffprobe
     * closes its output, and the trimmed text is parsed as seconds.
     */
    private fun seconds(file: File) = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
        "-of", "csv=p=0", file.path).start().inputStream.bufferedReader().readText().trim().toDouble()

    @Test
    fun stepsTheRangeAndSavesAndDownloadsTheClip() {
        val activity = open(tenSeconds())
        val b = activity.binding
        // The clip must be laid out with a non-zero width, because the handle positions below are
        // fractions of that width.
        assertTrue(b.audioClip.isShown && b.layoutClip.isShown && b.audioClip.width > 0)
        assertEquals("00:00" to "00:10", activity.range())
        // Stepping left is disabled while the start is already at 00:00.
        assertFalse(b.ivJianLeft.isEnabled)
        val start = activity.handle(R.id.audio_start_view)
        val end = activity.handle(R.id.audio_end_view)

        // Two left-plus clicks move the start from 0 to 2 s, and one right-minus click moves the
        // end from 10 to 9 s.
        b.ivJiaLeft.performClick()
        b.ivJiaLeft.performClick()
        b.ivJianRight.performClick()
        assertEquals("00:02" to "00:09", activity.range())
        assertTrue(b.ivJianLeft.isEnabled)
        // The track is the distance the handles travel: the clip width minus both handle widths.
        // For example, with a width of 1000 and handles 50 wide the track is 900, so the start
        // sits at 180 and the end at -90.
        val track = b.audioClip.width - start.width - end.width
        // The end handle is anchored at the right, so it moves left by a negative translation of
        // track × 0.1 for the one second removed.
        assertEquals(track * 0.2f, start.translationX, 1f)
        assertEquals(-track * 0.1f, end.translationX, 1f)

        b.btnSave.performClick()
        waitFor("saved") { tip() == "保存成功,已添加至首页" }
        // single() requires the save to add exactly one file under filesDir/import.
        val saved = File(activity.filesDir, "import").listFiles()!!.single()
        // The saved clip lasts from 2 s to 9 s, so 7 s within 0.1.
        assertEquals(7.0, seconds(saved), 0.1)
        waitFor("home entry") {
            runBlocking(Dispatchers.IO) { AudioDatabase.getInstance().audioDao().getAll() }.any { it.path == saved.path }
        }

        b.btnDownload.performClick()
        waitFor("downloaded") { tip()?.startsWith("下载成功") == true }
        // The download must also be the only file in the download folder and hold the same
        // 7-second range.
        assertEquals(7.0, seconds(FileUtils.downloadFile.listFiles()!!.single()), 0.1)
    }

    @Test
    fun draggedHandlesStopAtTheEndHandle() {
        val activity = open(tenSeconds())
        val b = activity.binding
        val start = activity.handle(R.id.audio_start_view)
        val position = activity.handle(R.id.audio_position_view)
        // Pulls the end back to 9 s first so that the drags below stop at track × 0.9.
        b.ivJianRight.performClick()
        val track = b.audioClip.width - start.width - activity.handle(R.id.audio_end_view).width
        // Dragging the play position past the end leaves its right edge at the end handle, so its
        // translation is track × 0.9 minus its own width.
        drag(position, track.toFloat())
        assertEquals(track * 0.9f - position.width, position.translationX, 1f)
        // Half the track maps to 5 s.
        drag(start, track / 2f)
        assertEquals("00:05" to "00:09", activity.range())
        // A drag past the end handle clamps the start to the end at 9 s.
        drag(start, track.toFloat())
        assertEquals("00:09" to "00:09", activity.range())
        assertEquals(track * 0.9f, start.translationX, 1f)
        // Stepping the start forward is disabled once the start equals the end.
        assertFalse(b.ivJiaLeft.isEnabled)
    }

    /**
     * Sends DOWN at x 0, then MOVE and UP at dx, straight to the view, so the coordinates are
     * local to it. All three events share one timestamp.
     */
    private fun drag(view: View, dx: Float) {
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to dx, MotionEvent.ACTION_UP to dx).forEach { (action, x) ->
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 1f, 0))
        }
    }

    @Test
    fun unreadableInputFailsTheClip() {
        // The file holds plain text, and parentFile is created first in case filesDir is missing.
        val bad = File(app.filesDir, "bad.wav").apply { parentFile!!.mkdirs(); writeText("not audio") }
        open(bad).binding.btnSave.performClick()
        // Opening still succeeds because the duration comes from registerMedia, but the clip fails
        // and shows "转换失败".
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == "转换失败" }
    }
}
