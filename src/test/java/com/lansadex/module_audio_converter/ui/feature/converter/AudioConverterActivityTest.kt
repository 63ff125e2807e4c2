/*
 * Robolectric tests that drive the converter screen end to end. A 3-second sine MP3 made with the
 * ffmpeg helper is registered as media and handed to the activity through its start method. The
 * tests then click buttons and poll with waitFor until the latest alert message, files on disk or
 * rows in AudioDatabase show the outcome. open, rename and tip are shared by all three tests: open
 * builds the screen with or without an entity, rename goes through the rename dialog, and tip
 * reads the newest alert message.
 */
package com.lansadex.module_audio_converter.ui.feature.converter

import android.app.AlertDialog
import android.net.Uri
import android.os.Looper
import android.widget.EditText
import com.lansadex.lib_base.utils.FileUtils
import com.lansadex.module_audio_converter.data.database.AudioDatabase
import com.lansadex.module_audio_converter.data.database.AudioEntity
import com.lansadex.testing.ffmpeg
import com.lansadex.testing.registerMedia
import com.lansadex.testing.waitFor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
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
class AudioConverterActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built when the test instance is created, and JUnit creates one instance per test method. The
     * lavfi sine source with duration=3 gives the 3-second tone that later shows as "00:03" and a
     * seek bar max of 3000.
     */
    private val mp3 = ffmpeg(File(app.filesDir, "tone.mp3"), "-f", "lavfi", "-i", "sine=duration=3")

    private fun open(audio: AudioEntity?): AudioConverterActivity {
        // The null branch opens the screen with no audio, which is the case
        // saveWithoutAudioAsksForAFile checks.
        if (audio == null) AudioConverterActivity.start(app) else AudioConverterActivity.start(app, audio)
        // start only records the intent on the shadow application. The intent is read back here so
        // that the extras it carries reach the activity built below.
        val intent = shadowOf(app).nextStartedActivity
        // Granted before setup() so the permission check made while the activity is created and
        // started already sees it.
        shadowOf(app).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE")
        return Robolectric.buildActivity(AudioConverterActivity::class.java, intent).setup().get()
    }

    private fun openMp3(): AudioConverterActivity {
        // Registers a 3000 ms duration for the path. The seek bar max and end-time assertions in
        // the first test depend on this value.
        registerMedia(mp3.path, 3000)
        // The "audio/mpeg" type passed here is what the first test expects to see shown as
        // "格式：mpeg".
        return open(AudioEntity(7, "tone", 1, mp3.length(), mp3.name, mp3.path, Uri.fromFile(mp3).toString(), 3000, "audio/mpeg"))
    }

    private fun AudioConverterActivity.rename(name: String) {
        binding.btnRename.performClick()
        // The cast below requires the rename dialog's view to be the EditText itself. Any other
        // layout fails with ClassCastException.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(name)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work posted by the positive button before the caller goes on to save or
        // download under the new name.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Returns null while no alert dialog exists or it has no message, so waitFor comparisons stay
     * false until the message appears.
     */
    private fun tip() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

    @Test
    fun showsPlaysAndSavesAsWavUnderTheNewName() {
        val activity = openMp3()
        val b = activity.binding
        assertEquals("tone", b.tvTitle.text.toString())
        // Expects two decimals, for example "大小：47.05KB".
        assertTrue(b.tvSize.text.matches(Regex("大小：\\d+\\.\\d\\dKB")))
        assertEquals("格式：mpeg", b.tvType.text.toString())
        assertEquals("00:03", b.tvTimeEnd.text.toString())
        // The seek bar max is set only once the player is prepared, so the play click must wait
        // for it.
        waitFor("prepared") { b.seekBar.max == 3000 }
        b.btnPlay.performClick()
        assertEquals("暂停", b.btnPlay.text.toString())
        // Advances the main looper clock by one second. The 800..1200 window allows for the
        // interval at which progress is updated.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertTrue(b.seekBar.progress in 800..1200)
        b.btnPlay.performClick()
        assertEquals("试听", b.btnPlay.text.toString())

        // WAV is chosen before the rename, so the saved file is "demo.wav" in FileUtils.musicFile.
        b.rbWav.performClick()
        activity.rename("demo")
        b.btnSave.performClick()
        val wav = File(FileUtils.musicFile, "demo.wav")
        waitFor("saved") { tip() == "保存成功,已添加至首页" }
        // A WAV file starts with the ASCII bytes "RIFF".
        assertEquals("RIFF", wav.readBytes().copyOfRange(0, 4).decodeToString())
        waitFor("home entry") {
            // The query runs off the test thread on Dispatchers.IO, and this save path stores the
            // type as "x-wav".
            runBlocking(Dispatchers.IO) { AudioDatabase.getInstance().audioDao().getAll() }
                .any { it.title == "demo" && it.path == wav.path && it.type == "x-wav" }
        }

        // A second save under the same name finds demo.wav already written and is refused with
        // "文件已存在".
        b.btnSave.performClick()
        waitFor("exists") { tip() == "文件已存在" }
    }

    @Test
    fun downloadWithoutFormatCopiesTheFileUnderTheNewName() {
        val activity = openMp3()
        activity.rename("demo")
        activity.binding.btnDownload.performClick()
        // With no format chosen, the copy keeps the source's .mp3 extension under the new name.
        val out = File(FileUtils.downloadFile, "demo.mp3")
        waitFor("downloaded") { tip()?.startsWith("下载成功") == true }
        // The message shows the output path without its "/storage/emulated/0/" prefix.
        assertTrue(tip()!!.endsWith(out.path.removePrefix("/storage/emulated/0/")))
        // A download without conversion is a byte-for-byte copy of the source.
        assertArrayEquals(mp3.readBytes(), out.readBytes())
    }

    @Test
    fun saveWithoutAudioAsksForAFile() {
        open(null).binding.btnSave.performClick()
        // Runs the posted toast before its text is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("请选择文件后继续", ShadowToast.getTextOfLatestToast())
    }
}
