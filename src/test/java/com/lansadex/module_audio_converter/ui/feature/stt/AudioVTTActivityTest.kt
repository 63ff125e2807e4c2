/*
 * Robolectric test for the video-to-text screen. It builds an MP4 whose soundtrack is the
 * pocketsphinx "go forward" recording, then 2 s of silence, then the recording again. The video is
 * offered through FakeMediaStore and picked from a LauncherActivity host. The test then checks the
 * cover, title and size, waits for the sound to be extracted to a cache WAV and for the model to
 * be unpacked, and runs recognition twice. Each run adds its text to the result rather than
 * replacing it.
 */
package com.lansadex.module_audio_converter.ui.feature.stt

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import com.lansadex.baseproject.LauncherActivity
import com.lansadex.testing.FakeMediaStore
import com.lansadex.testing.ffmpeg
import com.lansadex.testing.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AudioVTTActivityTest {
    @Test
    fun pickedVideoShowsAndItsSpeechIsAppended() {
        val app = RuntimeEnvironment.getApplication()
        // The 8-second blue video is longer than the joined audio, and -shortest ends the file
        // with the audio.
        val video = ffmpeg(File(app.filesDir, "speech.mp4"), "-f", "lavfi", "-i", "color=c=blue:s=64x64:d=8",
            "-f", "s16le", "-ar", "16000", "-ac", "1", "-i", "/usr/share/pocketsphinx/test/data/goforward.raw",
            "-f", "lavfi", "-t", "2", "-i", "anullsrc=r=16000:cl=mono", "-filter_complex", "[1][2][1]concat=n=3:v=0:a=1[a]",
            "-map", "0:v", "-map", "[a]", "-shortest", "-c:v", "mpeg4", "-c:a", "aac")
        // Registers a frame for this path so the cover view gets a drawable.
        ShadowMediaMetadataRetriever.addFrame(app, Uri.parse(video.path), 1L, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888))
        FakeMediaStore.install()
        // Added after install, with a 3000 ms duration.
        val item = FakeMediaStore.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video, "video/mp4", 3000)

        val host = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        AudioVTTActivity.start(host)
        // The host asks for a picker result. Delivering the picked item below makes it start the
        // video-to-text activity, whose intent is then built.
        val picker = shadowOf(host).nextStartedActivityForResult.intent
        shadowOf(host).receiveResult(picker, RESULT_OK, Intent().setData(item))
        val screen = Robolectric.buildActivity(AudioVTTActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        assertEquals(View.VISIBLE, screen.binding.ivCover.visibility)
        assertNotNull(screen.binding.ivCover.drawable)
        assertEquals("speech.mp4", screen.binding.tvTitle.text.toString())
        // Locale.US fixes the decimal point, for example "123.45KB".
        assertEquals(String.format(Locale.US, "%.2fKB", video.length() / 1024.0), screen.binding.tvSize.text.toString())

        // The latest dialog is the extraction progress dialog, and it closes once the sound is
        // written.
        waitFor("sound extracted") { !ShadowDialog.getLatestDialog().isShowing }
        // More than 44 bytes means the cache WAV holds samples after its header.
        assertTrue(File(app.cacheDir, "vtt-cache.wav").length() > 44)
        waitFor("model unpacked") { File(app.getExternalFilesDir(null), "model/README").exists() }
        // Each run recognises the phrase twice, so two runs add up to the four copies expected
        // below.
        repeat(2) {
            screen.binding.btnRecognize.performClick()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("识别中,请勿离开此页面...", shadowOf(dialog).message)
            waitFor("recognition") { !dialog.isShowing }
        }
        // The texts are joined with no separator.
        assertEquals("go forward ten meters".repeat(4), screen.binding.tvResult.text.toString())
    }
}
