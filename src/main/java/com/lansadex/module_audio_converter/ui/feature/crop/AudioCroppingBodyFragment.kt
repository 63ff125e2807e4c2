/*
 * Keeps the audio and a start and end position in milliseconds set through the editor listener. On
 * converter it either passes the original path through or clips the range into a new cache file
 * with FFmpegKit via AudioClipUtils, then gives the new path to the callback. The last successful
 * output path is remembered so onDestroy can delete that file.
 */
package com.lansadex.module_audio_converter.ui.feature.crop

import com.arthenica.ffmpegkit.ReturnCode
import com.lansadex.lib_base.app.BaseFragment
import com.lansadex.lib_base.app.BaseViewModel
import com.lansadex.module_audio_converter.data.database.AudioEntity
import com.lansadex.module_audio_converter.databinding.FragmentNoViewBinding
import com.lansadex.module_audio_converter.ui.base.AudioEditorListener
import com.lansadex.module_audio_converter.util.AudioClipUtils
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AudioCroppingBodyFragment : BaseFragment<BaseViewModel, FragmentNoViewBinding>(FragmentNoViewBinding::inflate), AudioEditorListener {

    private var audio: AudioEntity? = null
    /**
     * Start and end both 0 means no range is chosen; an end of 0 alone means the clip runs to the
     * audio's duration.
     */
    private var start: Long = 0L
    private var end: Long = 0L

    private var outputPath: String? = null

    override fun initView() {
        audio = arguments?.getSerializable("audio") as? AudioEntity
    }

    override fun converter(event: ((String) -> Unit)) {
        audio?.let { audio ->
            // No range selected: hand over the original file unchanged
            if (start == 0L && end == 0L) {
                event.invoke(audio.path)
                return@let
            }

            val file = File(audio.path)
            // The extension is copied from the source so the clip keeps its format, and the
            // millisecond timestamp sets the names of separate calls apart.
            val fileName = "音频剪辑-${System.currentTimeMillis()}.${file.extension}"
            val outputPath = File(requireContext().cacheDir, fileName).path

            showLoading("转换中...")

            // Example: start 5000, end 0, duration 60000 clips from 5000 to 60000.
            AudioClipUtils.clipAsync(
                inputPath = audio.path,
                outputPath = outputPath,
                startTimeMillis = start,
                endTimeMillis = if (end == 0L) audio.duration else end
            ) { session ->
                stopLoading()
                // On failure the callback is not called, and the earlier outputPath is kept.
                if (ReturnCode.isSuccess(session.returnCode)) {
                    this.outputPath = outputPath
                    event.invoke(outputPath)
                } else {
                    showToast("转换失败")
                }
            }
        }
    }

    override fun setAudio(audioEntity: AudioEntity) {
        this.audio = audioEntity
    }

    override fun setStartDuration(startTime: Long) {
        start = startTime
    }

    override fun setEndDuration(endTime: Long) {
        end = endTime
    }

    override fun onDestroy() {
        super.onDestroy()
        // The file is deleted on an IO coroutine that is not tied to the fragment, so the deletion
        // can finish after the fragment is destroyed.
        CoroutineScope(Dispatchers.IO).launch {
            outputPath?.let { File(it).delete() }
        }
    }
}
