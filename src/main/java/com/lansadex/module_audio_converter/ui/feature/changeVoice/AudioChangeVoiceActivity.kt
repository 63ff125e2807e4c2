/*
 * Voice-changer screen that pairs a voice-changer body with the import header under a fixed title.
 * start opens it either with or without an AudioEntity, which is sent as the "audio" extra.
 */
package com.lansadex.module_audio_converter.ui.feature.changeVoice

import android.content.Context
import com.lansadex.lib_base.recycler.goActivity
import com.lansadex.lib_base.recycler.putData
import com.lansadex.module_audio_converter.data.database.AudioEntity
import com.lansadex.module_audio_converter.ui.base.BaseAudioActivity
import com.lansadex.module_audio_converter.ui.feature.audioImport.AudioImportHeaderFragment

class AudioChangeVoiceActivity : BaseAudioActivity<AudioChangeVoiceBodyFragment, AudioImportHeaderFragment>() {

    override val titleText = "变声器"

    /**
     * Built lazily on first access; it hands the current audio to the body as the serializable
     * "audio" argument, so audio must be readable at that moment.
     */
    override val bodyFragment by lazy {
        AudioChangeVoiceBodyFragment().putData {
            putSerializable("audio", audio)
        }
    }

    override val headFragment by lazy { AudioImportHeaderFragment() }

    companion object {
        fun start(context: Context) {
            context.goActivity(AudioChangeVoiceActivity::class.java)
        }

        fun start(context: Context, audioEntity: AudioEntity) {
            context.goActivity(AudioChangeVoiceActivity::class.java) {
                putExtra("audio", audioEntity)
            }
        }
    }
}
