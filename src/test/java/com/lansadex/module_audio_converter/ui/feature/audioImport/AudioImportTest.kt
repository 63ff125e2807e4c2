/*
 * Robolectric tests of importing audio. They cover AudioImportActivity copying selected MediaStore
 * files into filesDir/import and the audio database, a row failing when its source vanishes, and a
 * converter tool picking audio through ImportActivity's local and imported tabs. Media comes from
 * FakeMediaStore and files from the ffmpeg helper. waitFor takes a label and the condition the
 * test waits on. Database calls go through offMain because Room rejects main-thread queries by
 * default.
 */
package com.lansadex.module_audio_converter.ui.feature.audioImport

import android.Manifest.permission.READ_MEDIA_AUDIO
import android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.lansadex.module_audio_converter.R
import com.lansadex.module_audio_converter.data.database.AudioDatabase
import com.lansadex.module_audio_converter.data.database.AudioEntity
import com.lansadex.module_audio_converter.databinding.ItemAudioImportBinding
import com.lansadex.module_audio_converter.ui.feature.converter.AudioConverterActivity
import com.lansadex.module_audio_converter.util.AudioRepository
import com.lansadex.testing.FakeMediaStore
import com.lansadex.testing.ffmpeg
import com.lansadex.testing.registerMedia
import com.lansadex.testing.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.FutureTask

@RunWith(RobolectricTestRunner::class)
class AudioImportTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Registers each file as audio/mpeg, grants READ_MEDIA_AUDIO and starts the screen through
     * start so its real intent is used. It then waits for one row per file and taps each row,
     * selecting all of them.
     */
    private fun selectAll(vararg files: File): AudioImportActivity {
        FakeMediaStore.install()
        files.forEach { FakeMediaStore.add(EXTERNAL_CONTENT_URI, it, "audio/mpeg", 1000) }
        shadowOf(app).grantPermissions(READ_MEDIA_AUDIO)
        AudioImportActivity.start(app)
        val act = Robolectric.buildActivity(AudioImportActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        waitFor("rows") { act.binding.rv.childCount == files.size }
        files.indices.forEach { act.binding.rv.getChildAt(it).performClick() }
        return act
    }

    /**
     * Each row reads "title progress state" trimmed, so a row with no state gives, for example,
     * "local 0"; a null list gives no rows.
     */
    private fun rows(rv: RecyclerView?) = (0 until (rv?.childCount ?: 0)).map { ItemAudioImportBinding.bind(rv!!.getChildAt(it)) }
        .map { "${it.tvTitle.text} ${it.progress.progress} ${it.tvState.text}".trim() }

    /**
     * Null when no fragment of type F exists or it has no view yet.
     */
    private inline fun <reified F : Fragment> ImportActivity.rv() =
        supportFragmentManager.fragments.filterIsInstance<F>().firstOrNull()?.view?.findViewById<RecyclerView>(R.id.rv)

    @Test
    fun importsSelectedAudioIntoFilesAndHomeList() {
        val a = ffmpeg(File(app.cacheDir, "a/song.mp3"), "-f", "lavfi", "-i", "sine=duration=1")
        val b = ffmpeg(File(app.cacheDir, "b/song.mp3"), "-f", "lavfi", "-i", "sine=duration=2")
        val act = selectAll(a, b)
        val btn = act.binding.btnOk
        var during: String? = null
        // On the first row change, while the import runs, this records the button text and presses
        // back once; during guards against repeats.
        act.audioImportAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeChanged(start: Int, count: Int) {
                if (during == null) during = btn.text.toString().also { act.onBackPressedDispatcher.onBackPressed() }
            }
        })
        btn.performClick()
        waitFor("done") { btn.text == "完成" && rows(act.binding.rv) == listOf("song 100 完成", "song 100 完成") }
        assertEquals("上传中", during)
        // Pressing back during the import shows a toast and keeps the screen open.
        assertEquals("请等待导入完成", ShadowToast.getTextOfLatestToast())
        assertFalse(act.isFinishing)
        val out = File(app.filesDir, "import").listFiles()!!.sorted()
        // Both sources are named song.mp3, so one copy gets "(1)"; it sorts first because '('
        // comes before '.'.
        assertEquals(listOf("song(1).mp3", "song.mp3"), out.map { it.name })
        // Contents are compared as a set because which source gets which name is not fixed.
        assertEquals(setOf(a.readBytes().toList(), b.readBytes().toList()), out.map { it.readBytes().toList() }.toSet())
        waitFor("home list") { offMain { AudioDatabase.getInstance().audioDao().getAll().map { it.path } }.containsAll(out.map { it.path }) }
        // Once every row is done, the same button closes the screen.
        btn.performClick()
        assertTrue(act.isFinishing)
    }

    @Test
    fun unreadableSourceFailsItsRowAndOffersRetry() {
        val good = File(app.cacheDir, "good.mp3").apply { writeText("good") }
        val gone = File(app.cacheDir, "gone.mp3").apply { writeText("gone") }
        val act = selectAll(gone, good)
        // Deleted after selection but before import, so only that row fails, leaving its bar at 0.
        gone.delete()
        act.binding.btnOk.performClick()
        waitFor("retry") { act.binding.btnOk.text == "重试" && rows(act.binding.rv) == listOf("gone 0 失败", "good 100 完成") }
        assertTrue(act.binding.btnOk.isEnabled)
    }

    @Test
    fun toolPicksAudioThroughImportActivity() {
        FakeMediaStore.install()
        FakeMediaStore.add(EXTERNAL_CONTENT_URI, File(app.cacheDir, "local.mp3").apply { writeText("x") }, "audio/mpeg", 1000)
        // A billion milliseconds, about 11.6 days, ahead of now. newer gets t + 1, and the check
        // expects it above older.
        val t = System.currentTimeMillis() + 1_000_000_000
        listOf("older" to t, "newer" to t + 1).forEach { (name, time) ->
            offMain { AudioRepository.add(AudioEntity(time, name, time, 1500, "$name.mp3", "/x/$name.mp3", "", 2000, "audio/mpeg")) }
        }
        registerMedia("/x/newer.mp3", 2000)
        shadowOf(app).grantPermissions(READ_MEDIA_AUDIO)
        AudioConverterActivity.start(app)
        val tool = Robolectric.buildActivity(AudioConverterActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // Clicks the header's import button, takes the activity-for-result request and builds
        // ImportActivity from its intent; answer hands that activity's result code and data back
        // to the tool.
        fun pick(): Pair<IntentForResult, ImportActivity> {
            tool.supportFragmentManager.fragments.filterIsInstance<AudioImportHeaderFragment>().single().binding.btnImport.performClick()
            val request = shadowOf(tool).nextStartedActivityForResult
            return request to Robolectric.buildActivity(ImportActivity::class.java, request.intent).setup().get()
        }
        fun answer(request: IntentForResult, imp: ImportActivity) =
            shadowOf(tool).receiveResult(request.intent, shadowOf(imp).resultCode, shadowOf(imp).resultIntent)

        val (back, leaving) = pick()
        leaving.binding.ivBack.performClick()
        answer(back, leaving)
        // Leaving through the back icon leaves the tool's title empty.
        assertEquals("", tool.binding.tvTitle.text.toString())

        val (request, imp) = pick()
        waitFor("local tab") { rows(imp.rv<ImportLocalFragment>()) == listOf("local 0") }
        imp.binding.btnOk.performClick()
        // Pressing OK with no local row selected keeps the picker open.
        assertFalse(imp.isFinishing)
        imp.binding.tab.getTabAt(1)!!.select()
        // take(2) allows further stored rows below the two added here.
        waitFor("imported tab") { rows(imp.rv<ImportDatabaseFragment>()).take(2) == listOf("newer 0", "older 0") }
        imp.rv<ImportDatabaseFragment>()!!.getChildAt(0).performClick()
        imp.binding.btnOk.performClick()
        assertTrue(imp.isFinishing)
        answer(request, imp)
        waitFor("prepared") { tool.binding.seekBar.max == 2000 }
        // 1500 bytes is expected to show as 1.50KB, and the type shows only the part after the
        // slash.
        assertEquals(listOf("newer", "大小：1.50KB", "格式：mpeg"), with(tool.binding) { listOf(tvTitle, tvSize, tvType) }.map { it.text.toString() })
    }

    /**
     * Runs block on a new thread and blocks on get, which rethrows any failure wrapped in
     * ExecutionException.
     */
    private fun <T> offMain(block: () -> T) = FutureTask(block).also { Thread(it).start() }.get()
}
