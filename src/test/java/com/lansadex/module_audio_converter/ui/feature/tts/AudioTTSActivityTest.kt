/*
 * Robolectric tests for the text-to-speech screen. open runs before each test: it builds the
 * screen with MANAGE_EXTERNAL_STORAGE granted, checks that the "隐私说明" dialog is shown, and reports
 * a successful init on the shadow TextToSpeech, because the shadow engine never does this itself.
 * save then stands in for the engine: it sets the synthesis result, clicks save, writes audio to
 * the requested file, and lets the main looper finish. Results are observed through the latest
 * alert message, the output file and AudioDatabase rows.
 */
package com.lansadex.module_audio_converter.ui.feature.tts

import android.Manifest.permission.MANAGE_EXTERNAL_STORAGE
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.widget.TextView
import com.lansadex.module_audio_converter.data.database.AudioDatabase
import com.lansadex.module_audio_converter.data.database.AudioEntity
import com.lansadex.testing.ffmpeg
import com.lansadex.testing.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class AudioTTSActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var screen: AudioTTSActivity
    /**
     * Set in open from the last TextToSpeech instance, which is the one the screen created.
     */
    private lateinit var tts: TextToSpeech

    @Before
    fun open() {
        shadowOf(app).grantPermissions(MANAGE_EXTERNAL_STORAGE)
        AudioTTSActivity.start(app)
        screen = Robolectric.buildActivity(AudioTTSActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertEquals("隐私说明", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Until init succeeds, the screen has no ready engine to speak or synthesise with.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    /** Saves [text]; the test, standing in for the engine, writes [audio] where synthesis goes. */
    private fun save(text: String, audio: (File) -> Unit): File {
        screen.binding.etInput.setText(text)
        // Sets the result the shadow reports for the next synthesizeToFile, so it must come before
        // the save click.
        shadowOf(tts).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS)
        screen.binding.btnSave.performClick()
        // The file the screen asked the engine to write, which stays empty or missing until the
        // callback below fills it.
        val file = shadowOf(tts).lastSynthesizeToFile
        audio(file)
        // Lets the screen handle completion only after the file holds its content.
        shadowOf(Looper.getMainLooper()).idle()
        return file
    }

    private fun latestMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    @Test
    fun speaksAndSavesToTheHomeList() {
        screen.binding.etInput.setText("你好")
        screen.binding.btnPlay.performClick()
        // Play speaks the current text directly, without saving it.
        assertEquals("你好", shadowOf(tts).lastSpokenText)

        val file = save("你好世界") {
            ffmpeg(it, "-f", "lavfi", "-i", "sine=duration=1", "-f", "wav")
            // The 1000 ms duration read from this metadata is what the home row stores.
            ShadowMediaMetadataRetriever.addMetadata(it.path, METADATA_KEY_DURATION, "1000")
        }
        // The file is named "文字转语音-" plus digits and ".wav", under filesDir/import.
        assertTrue(file.path, file.path.matches(Regex("${app.filesDir}/import/文字转语音-\\d+\\.wav")))
        assertEquals("你好世界", shadowOf(tts).lastSynthesizeToFileText)
        assertEquals("保存成功,已添加至首页", latestMessage())
        var rows = emptyList<AudioEntity>()
        waitFor("home-list entry") {
            // The query runs on a separate thread, and join() makes rows readable once it
            // finishes.
            thread { rows = AudioDatabase.getInstance().audioDao().getAll().filter { it.path == file.path } }.join()
            rows.isNotEmpty()
        }
        val row = rows.single()
        // The row keeps the WAV type, the 1000 ms duration and the file's byte size.
        assertEquals(listOf("audio/x-wav", 1000L, file.length()), listOf(row.type, row.duration, row.size))
    }

    @Test
    fun blankTextAndHeaderOnlyFileAreRefused() {
        screen.binding.etInput.setText("待清空")
        val bar = screen.binding.titleBar
        (0 until bar.childCount).map { bar.getChildAt(it) }.first { (it as? TextView)?.text == "清空" }.performClick()
        assertEquals("", screen.binding.etInput.text.toString())
        screen.binding.btnSave.performClick()
        // An empty input is refused with a toast.
        assertEquals("请输入要转换的文本", ShadowToast.getTextOfLatestToast())
        screen.binding.etInput.setText("   ")
        screen.binding.btnPlay.performClick()
        // Text made only of spaces counts as blank for play too. This is the second toast, and
        // nothing is spoken.
        assertEquals(2, ShadowToast.shownToastCount())
        assertNull(shadowOf(tts).lastSpokenText)

        // 44 zero bytes make a file with a header-sized length and no samples. The screen reports
        // "文本过长,生成失败" and deletes the file.
        val file = save("很长的文本") { it.writeBytes(ByteArray(44)) }
        assertEquals("文本过长,生成失败", latestMessage())
        assertFalse(file.exists())
    }
}
