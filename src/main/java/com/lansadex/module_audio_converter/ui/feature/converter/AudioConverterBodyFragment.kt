/*
 * A body fragment with no visible content that keeps the audio to convert and hands its path,
 * unchanged, to the converter callback. The audio comes from the "audio" argument in initView, and
 * setAudio replaces it later.
 */
package com.lansadex.module_audio_converter.ui.feature.converter

import com.lansadex.lib_base.app.BaseFragment
import com.lansadex.lib_base.app.BaseViewModel
import com.lansadex.module_audio_converter.data.database.AudioEntity
import com.lansadex.module_audio_converter.databinding.FragmentNoViewBinding
import com.lansadex.module_audio_converter.ui.base.AudioEditorListener

class AudioConverterBodyFragment : BaseFragment<BaseViewModel, FragmentNoViewBinding>(FragmentNoViewBinding::inflate), AudioEditorListener {

    private var audio: AudioEntity? = null

    override fun initView() {
        audio = arguments?.getSerializable("audio") as? AudioEntity
    }

    /**
     * If no audio has been set, the callback is never called.
     */
    override fun converter(event: ((String) -> Unit)) {
        audio?.let {
            event.invoke(it.path)
        }
    }

    override fun setAudio(audioEntity: AudioEntity) {
        this.audio = audioEntity
    }
}
