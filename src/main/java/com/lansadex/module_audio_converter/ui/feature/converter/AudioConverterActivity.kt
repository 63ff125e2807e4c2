/*
 * Runs the audio format conversion screen by plugging a conversion body fragment and the import
 * header into BaseAudioActivity. The body fragment is built lazily and receives the base class's
 * audio value as an argument under the key "audio". Playback through mediaPlayManager is stopped
 * when the screen leaves view and released when it is destroyed.
 */
package com.lansadex.module_audio_converter.ui.feature.converter

import android.content.Context
import com.lansadex.lib_base.recycler.goActivity
import com.lansadex.lib_base.recycler.putData
import com.lansadex.module_audio_converter.data.database.AudioEntity
import com.lansadex.module_audio_converter.ui.base.BaseAudioActivity
import com.lansadex.module_audio_converter.ui.feature.audioImport.AudioImportHeaderFragment

/**
 * Shares the import header with the cropping screen, but does not turn showClip on.
 */
class AudioConverterActivity : BaseAudioActivity<AudioConverterBodyFragment, AudioImportHeaderFragment>() {

    override val titleText = "音频转格式"

    /**
     * Lazy creation means the argument carries whatever audio holds when the body fragment is
     * first read.
     */
    override val bodyFragment by lazy {
        AudioConverterBodyFragment().putData {
            putSerializable("audio", audio)
        }
    }

    override val headFragment by lazy { AudioImportHeaderFragment() }

    companion object {
        fun start(context: Context) {
            context.goActivity(AudioConverterActivity::class.java)
        }

        /**
         * The entity is put in the intent as the "audio" extra; the no-argument overload starts
         * the screen without one.
         */
        fun start(context: Context, audio: AudioEntity) {
            context.goActivity(AudioConverterActivity::class.java) {
                putExtra("audio", audio)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        mediaPlayManager.stop()
    }

    /**
     * Release comes after super.onDestroy(), so the player is not used again once the screen is
     * gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        mediaPlayManager.release()
    }
}
