/*
 * Builds the launch screen in code: a vertical list of text rows inside a ScrollView, where
 * tapping a row opens one tool screen. Labels and icon ids come from
 * AudioConverterConstants.buttonList followed by four extra labels without icons. Click actions
 * come from a separate list of lambdas that is matched to the rows by position only.
 */
package com.lansadex.baseproject

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.lansadex.lib_base.recycler.goActivity
import com.lansadex.module_audio_converter.AudioConverterConstants
import com.lansadex.module_audio_converter.ui.feature.audioImport.AudioImportActivity
import com.lansadex.module_audio_converter.ui.feature.changeVoice.AudioChangeVoiceActivity
import com.lansadex.module_audio_converter.ui.feature.converter.AudioConverterActivity
import com.lansadex.module_audio_converter.ui.feature.crop.AudioCroppingActivity
import com.lansadex.module_audio_converter.ui.feature.record.AudioRecorderActivity
import com.lansadex.module_audio_converter.ui.feature.separation.AudioSeparationActivity
import com.lansadex.module_audio_converter.ui.feature.stt.AudioSTTActivity
import com.lansadex.module_audio_converter.ui.feature.stt.AudioVTTActivity
import com.lansadex.module_audio_converter.ui.feature.tts.AudioTTSActivity
import com.lansadex.module_home.ui.RecordAddActivity

/** Entry screen: one row per tool, in the order of [AudioConverterConstants.buttonList] plus four more. */
class LauncherActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each lambda captures this activity and is matched to a row by index alone, so its place
        // in this list must follow the order of the rows built below.
        val actions = listOf<() -> Unit>(
            { AudioTTSActivity.start(this) },
            { AudioVTTActivity.start(this) },
            { AudioSeparationActivity.start(this) },
            { AudioCroppingActivity.start(this) },
            { AudioConverterActivity.start(this) },
            { AudioImportActivity.start(this) },
            { goActivity(AudioRecorderActivity::class.java) },
            { AudioSTTActivity.start(this) },
            { AudioChangeVoiceActivity.start(this) },
            { goActivity(RecordAddActivity::class.java) }
        )
        // The four extra labels get icon id 0, which setCompoundDrawablesWithIntrinsicBounds
        // treats as no drawable.
        val rows = AudioConverterConstants.buttonList + listOf("录音", "音频转文字", "变声器", "新建会议记录").map { it to 0 }
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // zip stops at the shorter list, so a row without an action, or an action without a row,
        // never appears on the screen.
        rows.zip(actions).forEach { (row, action) ->
            list.addView(TextView(this).apply {
                text = row.first
                textSize = 18f
                // These padding values and the drawable padding below are raw pixels, not dp.
                setPadding(48, 36, 48, 36)
                compoundDrawablePadding = 24
                setCompoundDrawablesWithIntrinsicBounds(row.second, 0, 0, 0)
                setOnClickListener { action() }
            })
        }
        setContentView(ScrollView(this).apply { addView(list) })
    }
}
