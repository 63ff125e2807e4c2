/*
 * Turns text typed by the user into speech with a shared TTSHelper, either playing it aloud or
 * synthesizing it into a timestamped WAV file. The play, download and save buttons all pass
 * through doOnHasText, and the two file paths also pass through a storage permission request
 * before calling synthesizeToFile. Synthesis progress arrives as TTSState values (Start, Done,
 * Error), which drive the loading indicator and result dialogs inside launchMain. A saved file is
 * also recorded in AudioRepository so it can be listed elsewhere, while a downloaded file is only
 * announced through MediaUtils.notifyMedia. The TTS engine is released and the flow ad destroyed
 * in onDestroy.
 */
package com.lansadex.module_audio_converter.ui.feature.tts

import android.Manifest
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.lansadex.lib_base.app.BaseActivity
import com.lansadex.lib_base.app.BaseViewModel
import com.lansadex.lib_base.recycler.goActivity
import com.lansadex.lib_base.utils.FileUtils
import com.lansadex.lib_base.utils.MediaUtils
import com.lansadex.lib_permission.PermissionBuilder
import com.lansadex.module_audio_converter.AudioConverterDialog
import com.lansadex.module_audio_converter.data.database.AudioEntity
import com.lansadex.module_audio_converter.databinding.ActivityAudioConverterTtsBinding
import com.lansadex.module_audio_converter.util.AudioRepository
import com.sc.lib_ad.destroyInformationFlowAd
import com.sc.lib_ad.loadInformationFlowAd
import java.io.File
import java.net.URLConnection

class AudioTTSActivity :
    BaseActivity<BaseViewModel, ActivityAudioConverterTtsBinding>(ActivityAudioConverterTtsBinding::inflate) {

    private var initSuccess = false
    private lateinit var ttsHelper: TTSHelper

    override fun initView() {
        AudioConverterDialog.privacyPolicyDialog(this, "文字转语音")

        // The helper is created and initialised once per activity; a failed init only shows a
        // toast, and the buttons stay active.
        ttsHelper = TTSHelper()
        ttsHelper.init(this) { success ->
            initSuccess = success
            if (!success) {
                showToast("系统语音引擎初始化失败,请确保系统TTS的可用性")
            }
        }

        // The title bar's right-hand text clears the input field.
        binding.titleBar.setRightTextClick {
            binding.etInput.text.clear()
        }

        binding.btnPlay.setOnClickListener {
            doOnHasText { text->
                ttsHelper.speak(text)
            }
        }

        binding.btnDownload.setOnClickListener {
            doOnHasText { text->
                PermissionBuilder(Manifest.permission.MANAGE_EXTERNAL_STORAGE).apply {
                    onGranted {
                        // The millisecond timestamp makes each name distinct, e.g. 1234 gives the
                        // title "文字转语音-1234" and the file "文字转语音-1234.wav".
                        val timestamp = System.currentTimeMillis()
                        val title = "文字转语音-$timestamp"
                        val fileName = "$title.wav"
                        // The download variant writes into the shared download directory from
                        // FileUtils.
                        val targetFile = File(FileUtils.downloadFile, fileName)

                        // Every state is handled inside launchMain, so the loading indicator and
                        // dialogs are driven from there whatever thread the callback arrives on.
                        ttsHelper.synthesizeToFile(text,targetFile.path) { state ->
                            launchMain {
                                when (state) {
                                    TTSHelper.TTSState.Start -> {
                                        showLoading("保存中...")
                                    }

                                    is TTSHelper.TTSState.Done -> {
                                        stopLoading()
                                        val length = File(state.path).length()
                                        // A 44-byte file holds only the WAV header, so nothing was synthesized
                                        if (length == 44L){
                                            AudioConverterDialog.tipDialog(
                                                this@AudioTTSActivity,
                                                "文本过长,生成失败"
                                            )
                                            File(state.path).delete()
                                        }else{
                                            // The path is passed to MediaUtils.notifyMedia before
                                            // the success dialog, so the new file can be announced
                                            // outside the app.
                                            MediaUtils.notifyMedia(
                                                this@AudioTTSActivity,
                                                state.path
                                            )
                                            AudioConverterDialog.tipDialog(
                                                this@AudioTTSActivity, """
                                    下载成功
                                    
                                    可前往文件管理查看文件
                                    路径: ${state.path.removePrefix("/storage/emulated/0/")}
                                    """.trimIndent()
                                            )
                                        }

                                    }

                                    TTSHelper.TTSState.Error -> {
                                        stopLoading()
                                        AudioConverterDialog.tipDialog(
                                            this@AudioTTSActivity,
                                            "下载失败"
                                        )
                                    }
                                }
                            }
                        }
                    }
                }.build(this@AudioTTSActivity)
            }

        }

        binding.btnSave.setOnClickListener {
            doOnHasText { text->
                PermissionBuilder(Manifest.permission.MANAGE_EXTERNAL_STORAGE).apply {
                    onGranted {
                        val timestamp = System.currentTimeMillis()
                        val title = "文字转语音-$timestamp"
                        val fileName = "$title.wav"
                        // The save variant writes into the app's own files directory under
                        // "import" rather than the download directory.
                        val targetFile = File(File(filesDir, "import"), fileName)

                        ttsHelper.synthesizeToFile(text,targetFile.path) { state ->
                            launchMain {
                                when (state) {
                                    TTSHelper.TTSState.Start -> {
                                        showLoading("保存中...")
                                    }

                                    is TTSHelper.TTSState.Done -> {
                                        stopLoading()
                                        val length = File(state.path).length()
                                        // A 44-byte file holds only the WAV header, so nothing was synthesized
                                        if (length == 44L){
                                            AudioConverterDialog.tipDialog(
                                                this@AudioTTSActivity,
                                                "文本过长,生成失败"
                                            )
                                            File(state.path).delete()
                                        }else{
                                            // The MIME type is guessed only from the file name's
                                            // extension.
                                            val mimeType = URLConnection.guessContentTypeFromName(File(state.path).name)
                                            // The id is the path string's hashCode widened to
                                            // Long, so the same path always yields the same id and
                                            // the value may be negative.
                                            val id = state.path.hashCode().toLong()
                                            // The duration is read from the finished file before
                                            // the database write starts.
                                            val duration = getAudioDuration(state.path)
                                            // The insert runs in launchIO, and the success dialog
                                            // below is shown without waiting for it to finish.
                                            launchIO {
                                                // The entity uses the title without the extension,
                                                // the byte length already read above, and the file
                                                // path twice: once raw and once passed through
                                                // Uri.parse.
                                                AudioRepository.add(
                                                    AudioEntity(
                                                        id,
                                                        title,
                                                        System.currentTimeMillis(),
                                                        length,
                                                        fileName,
                                                        state.path,
                                                        Uri.parse(state.path).toString(),
                                                        duration,
                                                        mimeType!!,
                                                        false
                                                    )
                                                )
                                            }

                                            AudioConverterDialog.tipDialog(this@AudioTTSActivity, "保存成功,已添加至首页")
                                        }

                                    }

                                    // An Error state shows the same failure dialog as in the
                                    // download flow.
                                    TTSHelper.TTSState.Error -> {
                                        stopLoading()
                                        AudioConverterDialog.tipDialog(
                                            this@AudioTTSActivity,
                                            "下载失败"
                                        )
                                    }
                                }
                            }
                        }
                    }
                }.build(this@AudioTTSActivity)
            }

        }
    }

    /**
     * Reads the duration metadata (milliseconds as a string) from the file; a missing value or any
     * exception yields 0. The finally block releases the retriever on both paths.
     */
    fun getAudioDuration(filePath: String): Long {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(filePath)
            val durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            durationStr?.toLong() ?: 0
        } catch (e: Exception) {
            e.printStackTrace()
            0 // 返回0表示无法获取时长
        } finally {
            retriever.release()
        }
    }

    /**
     * Whitespace-only input counts as empty and shows a toast; non-blank text is passed to the
     * block untrimmed.
     */
    private fun doOnHasText (block:(String) -> Unit) {
        val text = binding.etInput.text.toString()
        if (text.isNotBlank())
            block.invoke(text)
        else
            showToast("请输入要转换的文本")
    }

    /**
     * The TTS engine is released here, after the superclass teardown, together with the flow ad.
     */
    override fun onDestroy() {
        super.onDestroy()
        ttsHelper.release()
        destroyInformationFlowAd()
    }

    /**
     * The flow ad is loaded into binding.ad on every resume, not only on first display.
     */
    override fun onResume() {
        super.onResume()
        loadInformationFlowAd(binding.ad)
    }

    companion object{
        /**
         * Entry point for other screens; it opens this activity through goActivity with the given
         * context.
         */
        fun start(context: Context) {
            context.goActivity(AudioTTSActivity::class.java)
        }
    }
}
