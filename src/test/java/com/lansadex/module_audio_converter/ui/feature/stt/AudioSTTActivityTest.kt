/*
 * Robolectric tests for the speech-to-text screen. Audio is made from the raw 16 kHz mono 16-bit
 * recording at /usr/share/pocketsphinx/test/data/goforward.raw, which the assertions expect to be
 * recognised as "go forward ten meters". The host therefore needs both ffmpeg and that file.
 * recognise waits for the model to be unpacked, clicks recognise, checks the progress dialog and
 * waits for it to close. Other tests cover a WAV that holds only a header, the import flow when no
 * audio is passed in, and a denied permission.
 */
package com.lansadex.module_audio_converter.ui.feature.stt

import android.Manifest.permission.READ_MEDIA_AUDIO
import android.app.Activity.RESULT_CANCELED
import android.content.ClipboardManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import com.lansadex.module_audio_converter.ui.feature.audioImport.ImportActivity
import com.lansadex.module_audio_converter.data.database.AudioEntity
import com.lansadex.testing.ffmpeg
import com.lansadex.testing.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
class AudioSTTActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The -f, -ar and -ac options before -i describe the raw input. +bitexact and -map_metadata -1
     * keep the written file free of encoder and metadata tags, so its size stays at the "89.20KB"
     * asserted below.
     */
    private val speech = ffmpeg(File(app.cacheDir, "speech.wav"), "-f", "s16le", "-ar", "16000", "-ac", "1",
        "-i", "/usr/share/pocketsphinx/test/data/goforward.raw", "-fflags", "+bitexact", "-map_metadata", "-1")

    private fun open(file: File, type: String): AudioSTTActivity {
        // The entity passes the file path as both path and uri, with duration 0.
        AudioSTTActivity.start(app, AudioEntity(1, file.nameWithoutExtension, 0, file.length(), file.name, file.path, file.path, 0, type))
        val intent = shadowOf(app).nextStartedActivity
        return Robolectric.buildActivity(AudioSTTActivity::class.java, intent).setup().get()
    }

    private fun recognise(screen: AudioSTTActivity): String {
        // The model is unpacked in the background. The README under model/ in the external files
        // dir is used as the sign that unpacking is complete.
        waitFor("model unpacked") { File(app.getExternalFilesDir(null), "model/README").exists() }
        screen.binding.btnRecognize.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Reading the dialog right after the click catches the progress message before recognition
        // ends.
        assertEquals("识别中,请勿离开此页面...", shadowOf(dialog).message)
        waitFor("recognition") { !dialog.isShowing }
        return screen.binding.tvResult.text.toString()
    }

    @Test
    fun recognisesWavAndMp3SpeechAndCopiesText() {
        val screen = open(speech, "audio/x-wav")
        assertEquals("speech", screen.binding.tvTitle.text.toString())
        // The size is the byte length divided by 1024, shown with two decimals.
        assertEquals("89.20KB", screen.binding.tvSize.text.toString())
        assertEquals("go forward ten meters", recognise(screen))
        screen.binding.btnCopy.performClick()
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("go forward ten meters", clip.getItemAt(0).text.toString())

        // ffmpeg picks the MP3 encoder from the .mp3 extension.
        val mp3 = ffmpeg(File(app.cacheDir, "speech.mp3"), "-i", speech.path)
        val mp3Screen = open(mp3, "audio/mpeg")
        // Recognising twice on the same screen still gives the phrase once, so a new run replaces
        // the previous result here.
        repeat(2) { assertEquals("go forward ten meters", recognise(mp3Screen)) }

        // Joins speech, 2 s of silence and speech again into one mono 16 kHz stream, so the phrase
        // is expected twice with nothing between.
        val twice = ffmpeg(File(app.cacheDir, "twice.wav"), "-i", speech.path, "-f", "lavfi", "-t", "2", "-i",
            "anullsrc=r=16000:cl=mono", "-filter_complex", "[0][1][0]concat=n=3:v=0:a=1")
        assertEquals("go forward ten meters".repeat(2), recognise(open(twice, "audio/x-wav")))
        // A name containing a space still gives the 16000 Hz rate.
        assertEquals(16000f, open(speech.copyTo(File(app.cacheDir, "my speech.wav")), "audio/x-wav").getSampleRate())
    }

    @Test
    fun headerOnlyWavIsRefused() {
        // The first 44 bytes form a plain WAV header with no samples after it.
        val header = File(app.cacheDir, "header.wav").apply { writeBytes(speech.readBytes().copyOf(44)) }
        val screen = open(header, "audio/x-wav")
        screen.binding.btnRecognize.performClick()
        assertEquals("文件格式错误", ShadowToast.getTextOfLatestToast())
        // The refusal happens before recognition, so the result field stays empty.
        assertTrue(screen.binding.tvResult.text.isEmpty())
    }

    @Test
    fun withoutAudioImportsAfterPermissionAndClosesWhenCancelled() {
        // With READ_MEDIA_AUDIO already granted and no audio passed in, the screen goes straight
        // to ImportActivity for a result.
        shadowOf(app).grantPermissions(READ_MEDIA_AUDIO)
        AudioSTTActivity.start(app)
        val screen = Robolectric.buildActivity(AudioSTTActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val import = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(ImportActivity::class.java.name, import.component?.className)
        shadowOf(screen).receiveResult(import, RESULT_CANCELED, null)
        // A cancelled import closes the screen.
        assertTrue(screen.isFinishing)
    }

    @Test
    fun deniedPermissionLeavesNothingToRecognise() {
        AudioSTTActivity.start(app)
        val screen = Robolectric.buildActivity(AudioSTTActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // Without the permission the screen requests it. The request is read back and answered
        // with a denial.
        val request = shadowOf(screen).lastRequestedPermission
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        screen.binding.btnRecognize.performClick()
        // After a denial no progress dialog ever appears, because there is no audio to recognise.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
