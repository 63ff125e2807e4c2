/*
 * Runs the audio clipping screen in BaseAudioActivity, pairing the cropping body fragment with the
 * import header. The base class's audio value is passed to the body fragment as the "audio"
 * argument when that fragment is first read.
 */
package com.lansadex.module_audio_converter.ui.feature.crop

import android.content.Context
import com.lansadex.lib_base.recycler.goActivity
import com.lansadex.lib_base.recycler.putData
import com.lansadex.module_audio_converter.data.database.AudioEntity
import com.lansadex.module_audio_converter.ui.base.BaseAudioActivity
import com.lansadex.module_audio_converter.ui.feature.audioImport.AudioImportHeaderFragment

class AudioCroppingActivity : BaseAudioActivity<AudioCroppingBodyFragment, AudioImportHeaderFragment>() {

    override val titleText = "音频剪辑"

    /**
     * showClip is set only after the base initView has run, and this is what turns on the base
     * screen's clip mode, which the converter screen leaves off.
     */
    override fun initView() {
        super.initView()
        showClip = true
    }

    override val bodyFragment by lazy {
        AudioCroppingBodyFragment().putData {
            putSerializable("audio", audio)
        }
    }

    override val headFragment by lazy { AudioImportHeaderFragment() }

    companion object {
        fun start(context: Context) {
            context.goActivity(AudioCroppingActivity::class.java)
        }

        /**
         * Without an entity, the screen starts with no "audio" extra.
         */
        fun start(context: Context, audioEntity: AudioEntity) {
            context.goActivity(AudioCroppingActivity::class.java) {
                putExtra("audio", audioEntity)
            }
        }
    }

}
