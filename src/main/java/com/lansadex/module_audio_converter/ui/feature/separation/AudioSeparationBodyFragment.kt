/*
 * Shows the chosen video and extracts its audio into a WAV file in the app cache, with progress
 * shown in a loading overlay. When extraction succeeds, the file path goes into outputPath and a
 * new AudioEntity is handed to the hosting BaseAudioActivity. converter later passes that same
 * path to its caller. Replacing the video or destroying the fragment deletes the file that
 * outputPath points to.
 */
package com.lansadex.module_audio_converter.ui.feature.separation

import android.net.Uri
import com.lansadex.lib_base.app.BaseFragment
import com.lansadex.lib_base.app.BaseViewModel
import com.lansadex.lib_base.recycler.sizeInUnit
import com.lansadex.lib_base.utils.MediaUtils
import com.lansadex.lib_base.utils.PicSelector
import com.lansadex.lib_base.utils.PictureSelectorUtils
import com.lansadex.module_audio_converter.data.database.AudioEntity
import com.lansadex.module_audio_converter.databinding.FragmentAudioSeparationBinding
import com.lansadex.module_audio_converter.ui.base.AudioEditorListener
import com.lansadex.module_audio_converter.ui.base.BaseAudioActivity
import com.lansadex.module_audio_converter.util.AudioSeparationUtils
import com.huawei.hms.audioeditor.sdk.AudioExtractCallBack
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AudioSeparationBodyFragment : BaseFragment<BaseViewModel, FragmentAudioSeparationBinding>(
    FragmentAudioSeparationBinding::inflate), AudioEditorListener {

    lateinit var video: MediaUtils.MediaFile

    private var audio: AudioEntity? = null

    /**
     * Holds the path of the last extracted file. It is null until an extraction succeeds, and it
     * is set back to null when the video is replaced.
     */
    var outputPath: String? = null

    override fun initView() {
        video = arguments?.getSerializable("video") as MediaUtils.MediaFile

        bindView()

        binding.tvReplace.setOnClickListener {
            // Deletes the previous result off the main thread, and clears the path before picking
            // again. This stops converter from handing out audio that came from the old video.
            outputPath?.let { path ->
                launchIO {
                    File(path).delete()
                }
            }
            outputPath = null

            PicSelector.Build(requireContext())
                .isSingleMode(true)
                .selectType(PictureSelectorUtils.SelectType.Video)
                .setResultListener {
                    video = it
                    bindView()
                }
                .build()
        }

        binding.tvSeparation.setOnClickListener {
            // The timestamp gives each extraction a distinct name. That name serves as the title,
            // and with ".wav" added it becomes the file name.
            val displayName = "视频转语音-${System.currentTimeMillis()}"
            val fileName = "$displayName.wav"
            AudioSeparationUtils.extractAudio(requireContext(), video.realPath, requireContext().cacheDir.path, displayName,
                object : AudioExtractCallBack {
                    override fun onSuccess(filepath: String) {
                        outputPath = filepath

                        // The id is a hash built from the clicked view's id (the outer lambda's
                        // it), the video path and the output path. Each new output path therefore
                        // usually yields a different id.
                        val entity = AudioEntity(
                            id = (it.id.toString() + video.realPath + filepath).hashCode().toLong(),
                            title = displayName,
                            dateAdded = System.currentTimeMillis(),
                            size = File(filepath).length(),
                            fileName = fileName,
                            path = filepath,
                            uri = Uri.parse(filepath).toString(),
                            duration = video.duration,
                            type = "audio/x-wav",
                            isVideo = false
                        )

                        // The UI steps are posted to the main dispatcher because the callback
                        // itself does not run through launchMain.
                        launchMain {
                            stopLoading()
                            showSuccess("转换成功")
                            (requireActivity() as BaseAudioActivity<*, *>).setAudioEntity(entity)

                        }
                    }

                    override fun onProgress(progress: Int) {
                        launchMain {
                            // Progress is read as a percentage and scaled to a fraction, so a
                            // value of 50 becomes 0.5F for the overlay.
                            showLoading("转换中...", progress / 100F)
                        }
                    }

                    override fun onFail(errorCode: Int) {
                        stopLoading()
                    }

                    override fun onCancel() {
                        stopLoading()
                    }
                })
        }
    }

    private fun bindView() {
        binding.ivCover.setImageBitmap(MediaUtils.getThumbnail(requireContext(), video))
        binding.tvTitle.text = video.displayName
        binding.tvSize.text = video.size.sizeInUnit(withUnit = true)
    }

    override fun converter(event: (String) -> Unit) {
        // With no extraction yet, the user is shown a toast. The event callback runs only when a
        // path exists.
        if(outputPath == null) {
            showToast("请先转换为语音")
        }
        outputPath?.let(event)
    }

    override fun setAudio(audioEntity: AudioEntity) {
        audio = audioEntity
    }

    override fun onDestroy() {
        super.onDestroy()
        // Uses a standalone IO scope, not the fragment's own, so the cached file is still deleted
        // after the fragment is gone.
        CoroutineScope(Dispatchers.IO).launch {
            outputPath?.let {
                File(it).delete()
            }
        }
    }
}
