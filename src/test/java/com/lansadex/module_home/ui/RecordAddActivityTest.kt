/*
 * Robolectric tests for the meeting-record form. Every test starts from the LauncherActivity built
 * in a field. New records are opened by clicking "新建会议记录" in the launcher's list, and an edit
 * opens a record that was inserted first through RecordDB. The cover comes from pickCover, which
 * answers the image picker with a red PNG added to FakeMediaStore. Saving clicks the last child of
 * the title bar, and results are read back with raw SQL through row, which requires exactly one
 * matching row. The tests cover date, cover, title and content on a new record, an edit that
 * survives a rotation without adding a row, and the order in which an incomplete form is refused.
 */
package com.lansadex.module_home.ui

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.TextView
import com.aigestudio.wheelpicker.WheelPicker
import com.lansadex.baseproject.LauncherActivity
import com.lansadex.lib_base.utils.DateTimeUtils
import com.lansadex.module_home.R
import com.lansadex.module_home.model.Record
import com.lansadex.module_home.model.RecordDB
import com.lansadex.testing.FakeMediaStore
import com.lansadex.testing.ffmpeg
import com.lansadex.testing.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class RecordAddActivityTest {
    /**
     * Built per test instance, and all screens are started from it.
     */
    private val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()

    @Test
    fun addsARecordWithDateCoverTitleAndContent() {
        val activity = openNew()
        val now = System.currentTimeMillis()
        activity.binding.tvDate.performClick()
        // Runs the posted click so the date dialog is showing before its wheels are looked up.
        ShadowLooper.idleMainLooper()
        // Each WheelPicker is expected to hold a NumberPicker as its first child, and the cast
        // fails otherwise.
        val wheels = listOf(R.id.wheel_year, R.id.wheel_month, R.id.wheel_day)
            .map { (activity.window.decorView.findViewById<WheelPicker>(it).getChildAt(0) as NumberPicker) }
        val today = listOf(DateTimeUtils.toYear(now), DateTimeUtils.toMonth(now), DateTimeUtils.toDay(now))
        // The wheels open at today's year, month and day.
        assertEquals(today, wheels.map { it.value })
        // Targets 2030-11-23, but any part equal to today's is moved down by one so that every
        // wheel actually changes. For example, if today is the 23rd, the day becomes 22. All three
        // values stay two digits, so the unpadded text below matches the padded "年月日" display.
        val (y, m, d) = listOf(2030, 11, 23).zip(today).map { (v, t) -> if (v == t) v - 1 else v }
        wheels.zip(listOf(y, m, d)).forEach { (picker, v) ->
            val old = picker.value
            picker.value = v
            // Setting value from code does not call the change listener, so the test calls it
            // itself.
            shadowOf(picker).onValueChangeListener.onValueChange(picker, old, v)
        }
        // The confirm button lives in the dialog's window, so it is found through the activity's
        // decor view.
        activity.window.decorView.findViewById<View>(R.id.btn_ok).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("${y}年${m}月${d}日", activity.binding.tvDate.text.toString())

        val cover = pickCover(activity)
        waitFor("red cover shown") {
            (activity.binding.ivUpload.drawable as? BitmapDrawable)?.bitmap?.getPixel(1, 1)?.let { Color.red(it) > 200 && Color.green(it) < 50 } == true
        }
        activity.binding.etTitle.setText("周会")
        activity.binding.etContent.setText("进度")
        save(activity)
        waitFor("finish") { activity.isFinishing }
        // Local midnight of the chosen day. Calendar months start at 0, hence m - 1.
        val day = Calendar.getInstance().apply { clear(); set(y, m - 1, d) }.timeInMillis
        // The stored timestamp is that midnight, cachePath is the picked PNG's path, and content
        // is the text typed in.
        assertEquals(listOf("$day", cover.path, "进度"), row("SELECT timestamp, cachePath, content FROM Record WHERE title = ?", "周会"))
    }

    @Test
    fun editsTheRecordItIsStartedWith() {
        // Month 2 in Calendar is March, so the form should show "2025年03月08日".
        val day = Calendar.getInstance().apply { clear(); set(2025, 2, 8) }.timeInMillis
        runBlocking { RecordDB.getInstance().dao.add(Record(timestamp = day, tempId = 1, title = "旧", content = "旧内容", cachePath = "/c.png")) }
        // The id is assigned on insert, so it is read back by title.
        val id = row("SELECT id FROM Record WHERE title = ?", "旧")[0].toLong()
        // The Record passed to start mirrors the inserted row, including its id, so that the save
        // updates this row.
        RecordAddActivity.start(launcher, Record(id, day, 1, "旧", "旧内容", "/c.png"))
        val controller = Robolectric.buildActivity(RecordAddActivity::class.java, shadowOf(launcher).nextStartedActivity).setup()
        assertEquals(listOf("2025年03月08日", "旧", "旧内容"),
            with(controller.get().binding) { listOf(tvDate, etTitle, etContent).map { it.text.toString() } })
        // Rotating recreates the activity, and the edit is made on the new instance.
        val activity = controller.configurationChange(Configuration().apply { orientation = ORIENTATION_LANDSCAPE }).get()
        activity.binding.etContent.setText("新内容")
        save(activity)
        waitFor("finish") { activity.isFinishing }
        // Takes the controller through to destroy after the screen has finished.
        controller.pause().stop().destroy()
        assertEquals(listOf("$day", "旧", "新内容", "/c.png"),
            row("SELECT timestamp, title, content, cachePath FROM Record WHERE id = ?", "$id"))
        // A count of one shows that saving the edit updated the row instead of adding one.
        assertEquals("1", row("SELECT COUNT(*) FROM Record WHERE title = ?", "旧")[0])
    }

    @Test
    fun refusesAnIncompleteForm() {
        val activity = openNew()
        // Clicks save, runs the posted toast, and checks its text.
        fun refused(toast: String) {
            save(activity)
            ShadowLooper.idleMainLooper()
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
        // The checks run in the order cover, date, title, content, and each is met before the next
        // refusal is asserted.
        refused("请选择封面")
        pickCover(activity)
        refused("请选择会议日期")
        activity.binding.tvDate.performClick()
        ShadowLooper.idleMainLooper()
        // Confirming the date dialog without changing the wheels is enough to set a date.
        activity.window.decorView.findViewById<View>(R.id.btn_ok).performClick()
        refused("请输入会议标题")
        activity.binding.etTitle.setText("周会")
        // Content made only of spaces is refused as missing.
        activity.binding.etContent.setText("  ")
        refused("请输入会议内容")
        // None of the refusals closes the form.
        assertFalse(activity.isFinishing)
    }

    private fun openNew(): RecordAddActivity {
        // Walks from the content root through two first children to the launcher's button list, so
        // it depends on the launcher's layout.
        val list = (launcher.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        (0 until list.childCount).map { list.getChildAt(it) as TextView }.first { it.text == "新建会议记录" }.performClick()
        return Robolectric.buildActivity(RecordAddActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
    }

    private fun pickCover(activity: Activity): File {
        FakeMediaStore.install()
        val png = ffmpeg(File(activity.cacheDir, "cover.png"), "-f", "lavfi", "-i", "color=c=red:s=32x32", "-frames:v", "1")
        val item = FakeMediaStore.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, png, "image/png", 0)
        // Granted before the upload click so the screen goes straight to the picker.
        shadowOf(activity.application).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE")
        (activity as RecordAddActivity).binding.ivUpload.performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", picker.action to picker.type)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(item))
        return png
    }

    /**
     * The save action is expected to be the title bar's last child.
     */
    private fun save(activity: RecordAddActivity) =
        activity.binding.titleBar.run { getChildAt(childCount - 1).performClick() }

    /**
     * Asserts that exactly one row matches and returns its columns as strings in SELECT order. use
     * closes the cursor.
     */
    private fun row(sql: String, arg: String): List<String> =
        RecordDB.getInstance().openHelper.readableDatabase.query(sql, arrayOf(arg)).use { c ->
            assertEquals(1, c.count)
            c.moveToFirst()
            (0 until c.columnCount).map { c.getString(it) }
        }
}
