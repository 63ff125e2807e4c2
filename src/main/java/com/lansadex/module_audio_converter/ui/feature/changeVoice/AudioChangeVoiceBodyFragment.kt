/*
 * Lets the user pick a voice effect from a list and applies it to the current audio, first
 * converting any non-WAV source into a WAV file in the cache directory. Tapping an effect previews
 * it: the new result replaces the previous output file and is shown by the host activity. The
 * converter method serves the host's request for the finished file, either reusing the existing
 * output or running the same conversion chain. Callbacks from the conversion and voice utilities
 * are moved to the main thread to update the loading indicator and show toasts.
 */
package com.lansadex.module_audio_converter.ui.feature.changeVoice

import com.lansadex.lib_base.app.BaseFragment
import com.lansadex.lib_base.app.BaseViewModel
import com.lansadex.module_audio_converter.AudioConverterConstants
import com.lansadex.module_audio_converter.adapter.AudioChangeVoiceAdapter
import com.lansadex.module_audio_converter.data.database.AudioEntity
import com.lansadex.module_audio_converter.databinding.FragmentAudioChangeVoiceBinding
import com.lansadex.module_audio_converter.ui.base.AudioEditorListener
import com.lansadex.module_audio_converter.ui.base.BaseAudioActivity
import com.lansadex.module_audio_converter.util.AudioChangeVoiceUtils
import com.lansadex.module_audio_converter.util.AudioConverterUtils
import com.huawei.hms.audioeditor.sdk.ChangeSoundCallback
import com.huawei.hms.audioeditor.sdk.ChangeVoiceOption
import com.huawei.hms.audioeditor.sdk.OnTransformCallBack
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AudioChangeVoiceBodyFragment :
    BaseFragment<BaseViewModel, FragmentAudioChangeVoiceBinding>(FragmentAudioChangeVoiceBinding::inflate),
    AudioEditorListener {

    /**
     * Created in initView; converter reads the selected item from it, so initView must run first.
     */
    private lateinit var adapter: AudioChangeVoiceAdapter

    /**
     * The source audio, taken from the "audio" argument or from setAudio; while it is null, taps
     * and converter do nothing.
     */
    private var audio: AudioEntity? = null
    /**
     * Path of the latest effect output. A non-null value makes converter return it without
     * reprocessing, and onDestroy deletes that file.
     */
    var outputPath: String? = null

    override fun initView() {
        audio = arguments?.getSerializable("audio") as? AudioEntity
        adapter = AudioChangeVoiceAdapter()

        binding.rvChangeSound.adapter = adapter
        adapter.setNewData(AudioConverterConstants.changeSounds)

        adapter.setOnClickListener {
            val audio = audio ?: return@setOnClickListener
            // Only a type of exactly "audio/x-wav" is passed straight to changeVoice; any other
            // type first goes through an intermediate WAV. it.first is the voice type of the
            // tapped item.
            if (audio.type != "audio/x-wav") {
                convertAndEvent(audio.path) { path ->
                    changeVoice(it.first, path) { outPath ->
                        launchIO {
                            // The previous preview file is deleted on the IO thread before the new
                            // path is stored, so only the newest output stays in the cache.
                            outputPath?.let { File(it).delete() }
                            outputPath = outPath
                            withMain {
                                (requireActivity() as BaseAudioActivity<*, *>).updateDisplay(outPath)
                            }
                        }
                    }
                }
            } else {
                changeVoice(it.first, audio.path) { outPath ->
                    launchIO {
                        outputPath?.let { File(it).delete() }
                        outputPath = outPath
                        withMain {
                            (requireActivity() as BaseAudioActivity<*, *>).updateDisplay(outPath)
                        }
                    }
                }
            }
        }
    }


    /**
     * Writes a WAV file named with the current milliseconds into the cache; event runs on the main
     * thread with the written path, and only on success.
     */
    private fun convertAndEvent(path: String, event: (String) -> Unit) {
        val fileName = "变声器-${System.currentTimeMillis()}"
        val output = File(requireContext().cacheDir, "$fileName.wav").path

        AudioConverterUtils.converterToWAV(requireContext(), path, output, object :
            OnTransformCallBack {
            override fun onProgress(progress: Int) {
                // The progress value is ignored here; only a loading message is shown.
                launchMain {
                    showLoading("转换格式...")
                }
            }

            override fun onFail(errorCode: Int, errorMsg: String) {
                launchMain {
                    stopLoading()
                    showToast("格式转换失败")
                }
            }

            override fun onSuccess(filePath: String) {
                launchMain {
                    stopLoading()
                    event(filePath)
                }
            }

            override fun onCancel() {
                launchMain {
                    stopLoading()
                }
            }
        })
    }

    /**
     * Applies the voice type to the WAV file at path and writes the result into the cache
     * directory under fileName; event receives the result path on the main thread.
     */
    private fun changeVoice(type: ChangeVoiceOption.VoiceType, path: String, event: (String) -> Unit) {
        val fileName = "变声器-${System.currentTimeMillis()}"
        AudioChangeVoiceUtils.changeVoice(
            type, path, requireContext().cacheDir.path, fileName, object : ChangeSoundCallback {
                override fun onSuccess(resultPath: String) {
                    launchMain {
                        stopLoading()
                        // Comparing against audio?.path keeps the user's source file and deletes
                        // only an intermediate WAV.
                        launchIO {
                            //删除转换出的中间 WAV 文件，源音频自身的文件保留
                            if (path != audio?.path) File(path).delete()
                        }
                        event(resultPath)
                    }
                }

                override fun onProgress(progress: Int) {
                    launchMain {
                        // The 0 to 100 progress value is scaled to a fraction, so 45 is shown as
                        // 0.45.
                        showLoading("处理中...", progress / 100f)
                    }
                }

                override fun onFail(errorCode: Int) {
                    launchMain {
                        stopLoading()
                        showToast("处理失败")
                        // Clearing the path means the next converter call reprocesses instead of
                        // returning an old path.
                        outputPath = null
                    }
                }

                override fun onCancel() {
                    launchMain {
                        stopLoading()
                    }
                }
            })
    }

    /**
     * When no output exists yet, an effect must be selected first; processing is asynchronous, so
     * event fires later from the success callback.
     */
    override fun converter(event: (String) -> Unit) {
        if (outputPath == null) {
            val selectedVoice = adapter.getSelectedItem()
            if (selectedVoice == null) {
                showToast("请先选中变声的类型")
            } else {
                val audioEntity = this.audio ?: return
                if (audioEntity.type != "audio/x-wav") {
                    convertAndEvent(audioEntity.path) {
                        changeVoice(
                            selectedVoice.second.first,
                            it
                        ) {
                            // Storing the path lets later converter calls reuse this file and lets
                            // onDestroy delete it.
                            outputPath = it
                            event(it)
                        }
                    }
                } else {

                    changeVoice(
                        selectedVoice.second.first,
                        audioEntity.path
                    ) {
                        event(it)
                    }
                }

            }
        }

        // Covers the case where an output already existed at entry, handing it to event without
        // reprocessing.
        outputPath?.let {
            event(it)
        }
    }

    /**
     * Replaces the source but leaves outputPath as it is, so an existing output is still returned
     * by converter.
     */
    override fun setAudio(audioEntity: AudioEntity) {
        audio = audioEntity
    }

    override fun onDestroy() {
        super.onDestroy()
        // A separate IO scope deletes the last output file after the fragment is destroyed.
        CoroutineScope(Dispatchers.IO).launch {
            outputPath?.let {
                File(it).delete()
            }
        }
    }
}
