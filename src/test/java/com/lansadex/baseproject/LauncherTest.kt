/*
 * Robolectric tests of the launcher and a checked-in view binding. The first test reads the
 * launcher's labels through the content FrameLayout, then the ScrollView, then the LinearLayout,
 * and checks their exact order. It then clicks the converter entry and confirms the started
 * AudioConverterActivity shows the same label in its title bar. The second test inflates the
 * binding and checks that bind rejects a layout lacking tv_text_pbmwht.
 */
package com.lansadex.baseproject

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.lansadex.baseproject.databinding.CommanlingzhypcomManlingZhypXeaajcb28ActivityEvfibc2Binding
import com.lansadex.module_audio_converter.ui.feature.converter.AudioConverterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LauncherTest {

    @Test
    fun launcherListsEveryToolAndOpensTheConverter() {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // The casts pin the layout shape; any other nesting fails with ClassCastException.
        val list = (launcher.window.decorView.findViewById<FrameLayout>(android.R.id.content)
            .getChildAt(0) as ScrollView).getChildAt(0) as LinearLayout
        val labels = (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
        println("Launcher shows: $labels")
        assertEquals(listOf("文字转语音", "视频转文字", "视频转语音", "音频剪辑", "音频转格式", "导入音频",
            "录音", "音频转文字", "变声器", "新建会议记录"), labels)

        list.getChildAt(labels.indexOf("音频转格式")).performClick()
        val intent = shadowOf(launcher).nextStartedActivity
        assertEquals(AudioConverterActivity::class.java.name, intent.component?.className)
        // The captured intent is passed on so the converter starts with whatever extras the
        // launcher set.
        val converter = Robolectric.buildActivity(AudioConverterActivity::class.java, intent).setup().get()
        val title = converter.binding.titleBar
        assertTrue(allTexts(title).contains("音频转格式"))
    }

    @Test
    fun checkedInBindingInflatesAndRefusesAViewWithoutItsId() {
        val inflater = LayoutInflater.from(RuntimeEnvironment.getApplication())
        val binding = CommanlingzhypcomManlingZhypXeaajcb28ActivityEvfibc2Binding.inflate(inflater)
        assertTrue(binding.root is LinearLayout)
        assertEquals(R.id.tv_text_pbmwht, binding.tvTextPbmwht.id)

        // runCatching turns the expected throw into a value; if bind succeeded, error would be
        // null and the message check would fail.
        val error = runCatching {
            CommanlingzhypcomManlingZhypXeaajcb28ActivityEvfibc2Binding.bind(LinearLayout(inflater.context))
        }.exceptionOrNull()
        assertEquals("Missing required view with ID: com.lansadex.baseproject:id/tv_text_pbmwht", error?.message)
    }

    /**
     * Collects every TextView's text depth-first, so labels nested anywhere in the title bar
     * count.
     */
    private fun allTexts(view: android.view.View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { allTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
