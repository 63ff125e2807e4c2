/*
 * Records audio into one cache file, plays it back, and copies it out either to a download
 * location or into the app's own import folder. initView wires the buttons to a
 * MediaRecorderManager and a MediaPlayManager. The recorder's state callback decides which buttons
 * are enabled, and on NOT_READY it loads the recorded file into the player. copy streams the file
 * through FileUtils.copyFile and shows progress while it runs; on success it notifies the media
 * store and, when saving, inserts an AudioEntity through AudioRepository. onStop stops both
 * managers, and onDestroy deletes the cache file and releases them.
 */
package com.lansadex.module_audio_converter.ui.feature.record

import android.net.Uri
import com.lansadex.lib_base.app.BaseActivity
import com.lansadex.lib_base.app.BaseViewModel
import com.lansadex.lib_base.listener.OnProgressListener
import com.lansadex.lib_base.utils.DateTimeUtils
import com.lansadex.lib_base.utils.FileUtils
import com.lansadex.lib_base.utils.MediaPlayManager
import com.lansadex.lib_base.utils.MediaRecorderManager
import com.lansadex.lib_base.utils.MediaUtils
import com.lansadex.lib_dialog.dialog.DialogBuilder
import com.lansadex.lib_permission.PermissionBuilder
import com.lansadex.module_audio_converter.data.database.AudioEntity
import com.lansadex.module_audio_converter.databinding.ActivityAudioRecorderBinding
import com.lansadex.module_audio_converter.util.AudioRepository
import com.sc.lib_ad.destroyInformationFlowAd
import com.sc.lib_ad.loadInformationFlowAd
import java.io.File
import java.net.URLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AudioRecorderActivity : BaseActivity<BaseViewModel, ActivityAudioRecorderBinding>(
    { ActivityAudioRecorderBinding.inflate(it) }
) {
    // Assigned further down in initView. The click listeners above only read it when tapped, and
    // by then initView has finished.
    private lateinit var mediaRecorderManager: MediaRecorderManager
    // Also read in copy, where its duration is stored with a saved entry.
    lateinit var mediaPlayManager: MediaPlayManager
    // This single path is the recorder output, the player source and the copy source. The lazy
    // delegate defers reading cacheDir until first use.
    private val path by lazy { File(cacheDir, "录音.aac").path }

    override fun initView() {
        binding.btnPlay.setOnClickListener { v ->
            v.isSelected = !v.isSelected
            binding.btnPlay.text = if (v.isSelected) "暂停" else "播放"
            mediaPlayManager.playOrPause()
        }
        binding.btnStart.setOnClickListener {
            PermissionBuilder("android.permission.RECORD_AUDIO")
                .onGranted {
                    // setup runs only when isHasRes is false, so a start after an earlier setup
                    // reuses the configured output.
                    if (!mediaRecorderManager.isHasRes) mediaRecorderManager.setup(path)
                    mediaRecorderManager.start()
                }.build(this)
        }

        binding.btnReRecorder.setOnClickListener {
            // Re-recording resets the recorder and sets it up again on the same path, replacing
            // the previous take.
            mediaRecorderManager.reset()
            mediaRecorderManager.setup(path)
            mediaRecorderManager.start()
        }

        binding.btnStop.setOnClickListener { mediaRecorderManager.stop() }

        // 播放
        mediaPlayManager = MediaPlayManager().apply {
            // The prepared value is the duration, used both for the end label and as the seek bar
            // maximum, so progress and time share units. For example, 5000 gives a max of 5000.
            setOnPreparedListener {
                binding.btnPlay.text = "播放"
                binding.btnPlay.isSelected = false
                binding.tvTimeStart.text = "00:00"
                binding.tvTimeEnd.text = DateTimeUtils.toTime(it)
                binding.seekBar.max = it.toInt()
            }
            setOnTimeUpdateListener {
                binding.btnPlay.text = "暂停"
                binding.btnPlay.isSelected = true
                binding.tvTimeStart.text = DateTimeUtils.toTime(it)
                binding.seekBar.progress = it.toInt()
            }
            setOnCompletionListener {
                binding.btnPlay.text = "播放"
                binding.btnPlay.isSelected = false
                // On completion the start label is copied from the end label and progress is
                // pinned to max. This shows the full length even if the last time update fell
                // short.
                binding.tvTimeStart.text = binding.tvTimeEnd.text
                binding.seekBar.progress = binding.seekBar.max
            }
        }

        // Seek bar drags are handed straight to the player manager, which acts as the listener.
        binding.seekBar.setOnSeekBarChangeListener(mediaPlayManager)

        // 录制
        mediaRecorderManager = MediaRecorderManager().apply {
            setRecordingTimeCallback {
                binding.tvTime.text = DateTimeUtils.toTime(it)
            }
            setRecordingStateCallback {
                // READY enables only start, RECORDING enables only stop, and NOT_READY enables
                // only re-record. Any other state disables all three buttons.
                binding.btnStart.isEnabled = it == MediaRecorderManager.RecordingState.READY
                binding.btnStop.isEnabled = it == MediaRecorderManager.RecordingState.RECORDING
                binding.btnReRecorder.isEnabled = it == MediaRecorderManager.RecordingState.NOT_READY

                when (it) {
                    MediaRecorderManager.RecordingState.NOT_READY -> {
                        // Loading the finished file here fires the prepared listener, which resets
                        // the play controls.
                        mediaPlayManager.setup(path)
                    }

                    else -> {}
                }
            }
        }

        // 下载
        binding.btnDownload.setOnClickListener {
            PermissionBuilder(permission = "android.permission.MANAGE_EXTERNAL_STORAGE")
                .onGranted {
                    launchIO {
                        // The existence check stops a copy before anything has been recorded and
                        // shows a toast instead.
                        if (File(path).exists()) {
                            // false means the copy is not registered in the repository.
                            copy(path, FileUtils.downloadFile, false)
                        } else {
                            showToast("请先录制")
                        }
                    }
                }.build(this)
        }

        // 保存到文件夹
        binding.btnSave.setOnClickListener {
            PermissionBuilder(permission = "android.permission.MANAGE_EXTERNAL_STORAGE")
                .onGranted {
                    launchIO {
                        if (File(path).exists()) {
                            // true means the copy goes under filesDir/import and is added to the
                            // repository.
                            copy(path, File(filesDir, "import"), true)
                        } else {
                            showToast("请先录制")
                        }
                    }
                }.build(this)
        }
    }

    suspend fun copy(inputPath: String, parentFile: File, isSave: Boolean) {
        // The title is built from the current millisecond time. The same value names the output
        // file and becomes the entity title.
        val title = "录音-${System.currentTimeMillis()}"
        val displayName = "$title.aac"
        val outputPath = File(parentFile, displayName).path
        FileUtils.copyFile(
            inputPath = inputPath,
            outputPath = outputPath,
            onProgressListener = object : OnProgressListener {
                override fun onProgressUpdate(
                    progress: Float,
                    copiedBytes: Long,
                    totalBytes: Long,
                    speed: Float,
                    remainingTime: Float
                ) {
                    // progress is a fraction, so 0.425 shows as 42%.
                    showLoading("转换中 ${(100 * progress).toInt()}%", progress)
                }

                override fun onFail(throwable: Throwable) {
                    stopLoading()
                    DialogBuilder(this@AudioRecorderActivity).createTipDialogBuilder()
                        .isSingleButton(true).setTitleText("提示").setMessageText("下载失败")
                        .show()
                }

                override fun onSuccess() {
                    stopLoading()
                    MediaUtils.notifyMedia(this@AudioRecorderActivity, outputPath)
                    // The repository insert runs in its own IO launch, and the success dialog
                    // below is shown without waiting for it.
                    launchIO {
                        if (isSave) {
                            val file = File(outputPath)
                            val size = file.length()
                            val mimeType = URLConnection.guessContentTypeFromName(file.name)
                            // The Int hash of both paths is widened to Long, so ids stay within
                            // the Int range.
                            val id = (inputPath + outputPath).hashCode().toLong()

                            AudioRepository.add(
                                AudioEntity(
                                    id,
                                    title,
                                    System.currentTimeMillis(),
                                    size,
                                    displayName,
                                    outputPath,
                                    Uri.parse(outputPath).toString(),
                                    mediaPlayManager.duration,
                                    mimeType!!,
                                    false
                                )
                            )
                        }
                    }

                    DialogBuilder(this@AudioRecorderActivity).createTipDialogBuilder()
                        .isSingleButton(true)
                        .setTitleText("提示")
                        .setMessageText(
                            if (isSave) "保存成功,已添加至首页" else """
                            下载成功
                                                    
                            可前往文件管理查看文件
                            路径: ${outputPath.removePrefix("/storage/emulated/0/")}
                        """.trimIndent()
                        ).show()
                }
            })
    }

    override fun onStop() {
        super.onStop()
        mediaPlayManager.stop()
        mediaRecorderManager.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The delete runs on a new IO scope that is not tied to the activity, so it can finish
        // after the activity is gone.
        CoroutineScope(Dispatchers.IO).launch { File(path).delete() }
        mediaPlayManager.release()
        mediaRecorderManager.release()
        destroyInformationFlowAd(this)
    }

    override fun onResume() {
        super.onResume()
        // The ad loads on every resume, and destroyInformationFlowAd is called in onDestroy.
        loadInformationFlowAd(this@AudioRecorderActivity, binding.ad)
    }
}
