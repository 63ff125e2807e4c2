/*
 * Robolectric tests for the sound-separation screen. pickVideo sets up a 3-second test video in
 * FakeMediaStore with a known cover frame, then goes through the picker from a LauncherActivity
 * host and builds the activity that the host starts afterwards. The main test checks the body
 * fragment's cover, title and size, then the WAV extracted by tvSeparation, the save and download
 * of that WAV, and that tvReplace deletes it. Results are observed through toasts, the latest
 * alert message, files and AudioDatabase rows.
 */
package com.lansadex.module_audio_converter.ui.feature.separation

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import com.lansadex.baseproject.LauncherActivity
import com.lansadex.lib_base.recycler.sizeInUnit
import com.lansadex.lib_base.utils.FileUtils
import com.lansadex.module_audio_converter.data.database.AudioDatabase
import com.lansadex.testing.FakeMediaStore
import com.lansadex.testing.ffmpeg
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AudioSeparationTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * An 8×8 bitmap registered as the video's frame, then compared pixel by pixel with the cover
     * that is shown.
     */
    private val cover = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
    /**
     * Lazy, so ffmpeg runs only when pickVideo first uses the video. Both inputs last 3 s, and
     * -shortest ends the output at the shorter stream.
     */
    private val video by lazy { ffmpeg(File(app.filesDir, "clip.mp4"), "-f", "lavfi", "-i", "testsrc=d=3:s=160x120",
        "-f", "lavfi", "-i", "sine=d=3", "-shortest") }

    private fun pickVideo(): AudioSeparationActivity {
        // The fake store must be installed before items are added to it.
        FakeMediaStore.install()
        // The frame at time 1 for this path is what frame lookups on the video return, and that is
        // what becomes the cover.
        ShadowMediaMetadataRetriever.addFrame(app, Uri.parse(video.path), 1, cover)
        val item = FakeMediaStore.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video, "video/mp4", 3000)
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // The screen is started from the host, which asks for a picker result. Once the picked
        // item is delivered below, the host starts the separation activity, and that intent is the
        // one built here.
        AudioSeparationActivity.start(launcher)
        val picker = shadowOf(launcher).nextStartedActivityForResult.intent
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK, Intent().setData(item))
        return Robolectric.buildActivity(AudioSeparationActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
    }

    @Test
    fun extractsTheSoundThenSavesAndDownloadsIt() {
        // Makes every shadow MediaPlayer report a 3000 ms duration and no preparation delay, so
        // the seek bar max below reaches 3000.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        shadowOf(app).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE")
        val activity = pickVideo()
        val body = activity.bodyFragment.binding
        assertTrue((body.ivCover.drawable as BitmapDrawable).bitmap.sameAs(cover))
        assertEquals("clip.mp4", body.tvTitle.text.toString())
        // The size text uses the same sizeInUnit formatting of the file length.
        assertEquals(video.length().sizeInUnit(), body.tvSize.text.toString())

        body.tvSeparation.performClick()
        waitFor("extraction") { ShadowToast.getTextOfLatestToast() == "转换成功" }
        // outputPath is set only after a successful extraction, so the !! doubles as a check.
        val wav = File(activity.bodyFragment.outputPath!!)
        // Bytes 8 to 11 of a RIFF/WAVE file spell "WAVE".
        assertEquals("WAVE", String(wav.readBytes(), 8, 4))
        assertTrue(wav.length() > 250_000)
        // The player panel takes the extracted file's name as its title.
        assertEquals(wav.nameWithoutExtension, activity.binding.tvTitle.text.toString())
        waitFor("player") { activity.binding.seekBar.max == 3000 }
        assertEquals("00:03", activity.binding.tvTimeEnd.text.toString())

        activity.binding.btnSave.performClick()
        // Saving copies the WAV under its own name into filesDir/import, with type "audio/x-wav".
        val saved = File(app.filesDir, "import/${wav.name}")
        waitFor("save") { homeList().any { it.path == saved.path && it.type == "audio/x-wav" } }
        assertEquals(wav.length(), saved.length())
        assertEquals("保存成功,已添加至首页", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())

        activity.binding.btnDownload.performClick()
        // The download is complete once a same-named file in the download folder is as long as the
        // source.
        waitFor("download") { File(FileUtils.downloadFile, wav.name).length() == wav.length() }

        // Replacing the video deletes the previous extraction, so a later save has nothing to
        // store.
        body.tvReplace.performClick()
        waitFor("extraction deleted") { !wav.exists() }
        activity.binding.btnSave.performClick()
        waitFor("asks to extract again") { ShadowToast.getTextOfLatestToast() == "请先转换为语音" }
    }

    @Test
    fun saveBeforeExtractingAsksForAFile() {
        // Even with a video picked, saving before extraction asks for a file.
        pickVideo().binding.btnSave.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("请选择文件后继续", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Reads every home row off the test thread on Dispatchers.IO.
     */
    private fun homeList() = runBlocking(Dispatchers.IO) { AudioDatabase.getInstance().audioDao().getAll() }
}
