/*
 * Robolectric tests of the voice changer, started from the launcher with or without an
 * AudioEntity. One voice must lower pitch and be saved; a WAV source must survive two voice
 * changes; a voice picked before the audio arrives must still save and download; and saving before
 * choosing a voice must warn. Pitch is compared by counting zero crossings in decoded audio.
 */
package com.lansadex.module_audio_converter.ui.feature.changeVoice

import android.os.Looper
import com.lansadex.baseproject.LauncherActivity
import com.lansadex.lib_base.utils.FileUtils
import com.lansadex.module_audio_converter.AudioConverterConstants
import com.lansadex.module_audio_converter.data.database.AudioEntity
import com.lansadex.module_audio_converter.databinding.ItemChangeVoiceBinding
import com.lansadex.testing.ffmpeg
import com.lansadex.testing.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AudioChangeVoiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A 3 s 440 Hz sine, built once per test instance on first use.
     */
    private val mp3 by lazy { ffmpeg(File(app.filesDir, "voice.mp3"), "-f", "lavfi", "-i", "sine=f=440:d=3") }

    private fun open(
        audio: AudioEntity? = AudioEntity(1, "voice", 0, mp3.length(), mp3.name, mp3.path, mp3.path, 3000, "audio/mpeg"),
    ): AudioChangeVoiceActivity {
        shadowOf(app).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE")
        // Every media source reports a 3000 ms duration and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        if (audio == null) AudioChangeVoiceActivity.start(launcher) else AudioChangeVoiceActivity.start(launcher, audio)
        return Robolectric.buildActivity(AudioChangeVoiceActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
    }

    @Test
    fun maleVoiceLowersThePitchAndIsSaved() {
        val activity = open()
        val rv = activity.bodyFragment.binding.rvChangeSound
        waitFor("list") { rv.childCount == 5 }
        val rows = (0 until 5).map { ItemChangeVoiceBinding.bind(rv.getChildAt(it)) }
        assertEquals(listOf("萝莉音", "大叔类型", "女声", "男声", "怪物"), rows.map { it.tvName.text.toString() })
        // Icons must be created from the third element of each changeSounds entry, in the same
        // order.
        assertEquals(AudioConverterConstants.changeSounds.map { it.third }, rows.map { shadowOf(it.ivIcon.drawable).createdFromResId })
        rows[3].root.performClick()
        waitFor("voice change") { activity.binding.tvTitle.text.startsWith("变声器-") }
        val result = File(activity.bodyFragment.outputPath!!)
        assertEquals("格式：audio/x-wav", activity.binding.tvType.text.toString())
        val ratio = crossings(result).toDouble() / crossings(mp3)
        // A 440 Hz tone over 3 s crosses zero about 2640 times; at pitch 0.8 and unchanged length
        // it crosses about 2112 times, a ratio near 0.8.
        assertTrue("pitch ratio $ratio", ratio in 0.75..0.85)

        activity.binding.btnSave.performClick()
        waitFor("save") { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("保存成功,已添加至首页", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        // Equal crossing counts show that the saved copy in musicFile holds the same audio.
        assertEquals(crossings(result), crossings(File(FileUtils.musicFile, result.name)))
    }

    @Test
    fun wavSourceKeepsItsFileThroughTwoVoicesAndSavesTheLast() {
        val wav = ffmpeg(File(app.filesDir, "tone.wav"), "-f", "lavfi", "-i", "sine=f=400:d=3")
        val activity = open(AudioEntity(2, "tone", 0, wav.length(), wav.name, wav.path, wav.path, 3000, "audio/x-wav"))
        val rv = activity.bodyFragment.binding.rvChangeSound
        waitFor("list") { rv.childCount == 5 }
        for (row in listOf(3, 0)) {
            val before = activity.binding.tvTitle.text.toString()
            rv.getChildAt(row).performClick()
            // Waits for a title that differs from the one before the click, so the second voice is
            // not mistaken for the first.
            waitFor("voice $row") { activity.binding.tvTitle.text.toString().let { it != before && it.startsWith("变声器-") } }
            assertTrue(File(activity.bodyFragment.outputPath!!).exists())
        }
        // Changing voice must not delete or replace the source WAV.
        assertTrue("source kept", wav.exists())
        val last = File(activity.bodyFragment.outputPath!!)
        activity.binding.btnSave.performClick()
        waitFor("save") { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(crossings(last), crossings(File(app.filesDir, "import/" + last.name)))
    }

    @Test
    fun voiceChosenBeforeTheMp3ArrivesIsSavedThenDownloaded() {
        val activity = open(null)
        val rv = activity.bodyFragment.binding.rvChangeSound
        waitFor("list") { rv.childCount == 5 }
        rv.getChildAt(3).performClick()
        // The audio is set only after the voice was tapped, which exercises the late-arrival path.
        activity.setAudioEntity(AudioEntity(1, "voice", 0, mp3.length(), mp3.name, mp3.path, mp3.path, 3000, "audio/mpeg"))
        activity.binding.btnSave.performClick()
        waitFor("save") { tip() == "保存成功,已添加至首页" }
        activity.binding.btnDownload.performClick()
        waitFor("download") { tip()?.startsWith("下载成功") == true }
        val result = File(activity.bodyFragment.outputPath!!)
        assertEquals(crossings(result), crossings(File(FileUtils.downloadFile, result.name)))
    }

    private fun tip() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

    @Test
    fun saveBeforeChoosingATypeAsksForOne() {
        open().binding.btnSave.performClick()
        // Runs posted main-thread work so the toast exists before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("请先选中变声的类型", ShadowToast.getTextOfLatestToast())
    }

    private fun crossings(file: File): Int {
        // Decodes to mono 16-bit little-endian samples at 8 kHz, in a side file next to the input.
        val pcm = ffmpeg(File(file.path + ".raw"), "-i", file.path, "-f", "s16le", "-ac", "1", "-ar", "8000").readBytes()
        // The low byte is masked to 0..255 and the high byte stays signed; for example, bytes 0x00
        // and 0xFF give 0 or (-1 shl 8), which is -256.
        val s = (0 until pcm.size / 2).map { (pcm[2 * it].toInt() and 0xff) or (pcm[2 * it + 1].toInt() shl 8) }
        // Counts neighbouring samples on opposite sides of zero; a sample of zero counts as
        // positive.
        return s.zipWithNext().count { (a, b) -> (a < 0) != (b < 0) }
    }
}
