/*
 * Turns a chosen audio file into text offline with a speech model, and lets the user preview the
 * audio and copy the transcript. initView takes an entity from the intent; if there is none, it
 * asks for audio read permission and opens an import screen. It then wires the player and buttons
 * and starts unpacking the model in the background. Pressing recognize streams a WAV file through
 * a stream service, converting other formats to a cache file first, and that service reports back
 * through the listener overrides here. A non-cancelable dialog stays up during recognition, and
 * dismissing it stops the stream and closes the recognizer.
 */
package com.lansadex.module_audio_converter.ui.feature.stt

import android.Manifest.permission.READ_MEDIA_AUDIO
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.text.method.ScrollingMovementMethod
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.arthenica.ffmpegkit.FFprobeKit
import com.arthenica.ffmpegkit.ReturnCode
import com.lansadex.lib_base.app.BaseActivity
import com.lansadex.lib_base.app.BaseViewModel
import com.lansadex.lib_base.recycler.copyToClipboard
import com.lansadex.lib_base.recycler.goActivity
import com.lansadex.lib_base.recycler.sizeInUnit
import com.lansadex.lib_base.utils.DateTimeUtils
import com.lansadex.lib_base.utils.LoggerUtils
import com.lansadex.lib_base.utils.MediaPlayManager
import com.lansadex.lib_dialog.dialog.DialogBuilder
import com.lansadex.lib_permission.PermissionBuilder
import com.lansadex.module_audio_converter.data.database.AudioEntity
import com.lansadex.module_audio_converter.databinding.ActivityAudioConverterSttBinding
import com.lansadex.module_audio_converter.ui.feature.audioImport.ImportActivity
import com.lansadex.module_audio_converter.util.AudioConverterUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.huawei.hms.audioeditor.sdk.OnTransformCallBack
import com.sc.lib_ad.destroyInformationFlowAd
import com.sc.lib_ad.loadInformationFlowAd
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.vosk.LibVosk
import org.vosk.LogLevel
import org.vosk.Model
import org.vosk.Recognizer
import org.vosk.android.RecognitionListener
import org.vosk.android.SpeechService
import org.vosk.android.SpeechStreamService
import org.vosk.android.StorageService

/**
 * Implements the recognition listener itself, so the services report results, errors and timeouts
 * straight into the overrides below.
 */
class AudioSTTActivity :
    BaseActivity<BaseViewModel, ActivityAudioConverterSttBinding>(ActivityAudioConverterSttBinding::inflate), RecognitionListener {

    private var speechService: SpeechService? = null
    /**
     * recognizeFile treats a non-null value as a running job and stops it on the next call;
     * onFinalResult clears it.
     */
    private var speechStreamService: SpeechStreamService? = null

    /**
     * Comes from the "audio" extra or, when that is absent, from the import screen's result.
     */
    private var audio: AudioEntity? = null

    private lateinit var importLauncher: ActivityResultLauncher<Intent>
    private lateinit var mediaPlayManager: MediaPlayManager

    /**
     * Set only when conversion succeeds; onDestroy deletes this file.
     */
    private var cachePath: String? = null

    /**
     * Stays null until the asynchronous unpack in initModel reports success.
     */
    private var speechModel: Model? = null
    /**
     * Kept so the dialog's dismiss listener and onDestroy can close the current file job's
     * recognizer.
     */
    private var recognizer: Recognizer? = null

    /**
     * Built on first use; since it is not cancelable, the stop button or a dismiss from code are
     * the ways to close it.
     */
    private val dialog: Dialog by lazy {
        DialogBuilder(this).setIsCancelable(false).createTipDialogBuilder().setTitleText("提示")
            .setMessageText("识别中,请勿离开此页面...").setOkButtonText("停止识别")
            .setOkButtonClickListener {
                speechStreamService?.stop()
            }.isSingleButton(true).createDialog().apply {
                // Runs on every dismiss, including the one in onFinalResult, so each run ends with
                // the stream stopped and the recognizer closed and cleared.
                setOnDismissListener {
                    speechStreamService?.stop()
                    recognizer?.close()
                    recognizer = null
                }
            }
    }

    override fun initView() {

        // A missing extra, or one of another type, leaves audio null and sends initView down the
        // import path below.
        audio = intent.getSerializableExtra("audio") as? AudioEntity

        // Only an OK result carrying an AudioEntity under "import" updates the screen. An OK
        // result without one changes nothing, and any other result code closes this screen.
        importLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_OK) {
                result.data?.getSerializableExtra("import")?.let {
                    if (it is AudioEntity) {
                        audio = it
                        initDisplay(it)
                    }
                }
            } else {
                finish()
            }
        }

        mediaPlayManager = MediaPlayManager()

        // With an entity the display is filled at once; otherwise the import screen opens only
        // after the permission is granted.
        audio?.let(::initDisplay) ?: PermissionBuilder(READ_MEDIA_AUDIO).onGranted {
            importLauncher.launch(Intent(this, ImportActivity::class.java))
        }.build(this)

        // Must follow the creation of mediaPlayManager above, because it registers listeners on
        // that lateinit field.
        bindProgress()

        binding.tvResult.movementMethod = ScrollingMovementMethod.getInstance()

        bindButton()

        LibVosk.setLogLevel(LogLevel.INFO)

        initModel()
    }

    /**
     * Also called from the import result, so a newly picked file replaces the title, size and
     * player source.
     */
    private fun initDisplay(audioEntity: AudioEntity) {
        binding.tvTitle.text = audioEntity.title
        binding.tvSize.text = audioEntity.size.sizeInUnit(withUnit = true)
        mediaPlayManager.setup(audioEntity.path)
    }

    private fun bindButton() {
        binding.btnRecognize.setOnClickListener {
            audio?.let(::recognizeFile)
        }
        binding.btnPlay.setOnClickListener {
            // The selected state flips before playOrPause, so the label names the new state; for
            // example, selected shows the pause label while audio plays.
            binding.btnPlay.isSelected = !binding.btnPlay.isSelected
            binding.btnPlay.text = if (binding.btnPlay.isSelected) {
                "暂停"
            } else {
                "试听"
            }
            mediaPlayManager.playOrPause()
        }
        binding.btnCopy.setOnClickListener {
            binding.tvResult.text.toString().copyToClipboard(this)
        }
    }

    private fun bindProgress() {
        // Each update marks the button as playing and uses the same value for the time label and
        // the bar progress, on the scale of the max set in the prepared listener.
        mediaPlayManager.setOnTimeUpdateListener {
            binding.tvTimeStart.text = DateTimeUtils.toTime(it)
            binding.btnPlay.text = "暂停"
            binding.btnPlay.isSelected = true
            binding.seekBar.progress = it.toInt()
        }

        // The start label copies the end label and the bar is pinned to max, so the UI shows the
        // full length even if the last update fell short.
        mediaPlayManager.setOnCompletionListener {
            binding.btnPlay.text = "试听"
            binding.btnPlay.isSelected = false
            binding.tvTimeStart.text = binding.tvTimeEnd.text
            binding.seekBar.progress = binding.seekBar.max
        }

        mediaPlayManager.setOnPreparedListener {
            binding.btnPlay.text = "试听"
            binding.btnPlay.isSelected = false
            binding.tvTimeStart.text = "00:00"
            binding.tvTimeEnd.text = DateTimeUtils.toTime(it)
            binding.seekBar.progress = 0
            binding.seekBar.max = it.toInt()
        }

        // The player handles seek bar events itself.
        binding.seekBar.setOnSeekBarChangeListener(mediaPlayManager)
    }

    private fun initModel() {
        // Loads the bundled model into app storage under "model" and reports through callbacks. A
        // failure only toasts and logs, which leaves speechModel null.
        StorageService.unpack(this,
            "vosk-model-small-cn-0.22",
            "model",
            StorageService.OnModelUnpackedListener {
                speechModel = it
            },
            { exception ->
                showToast("初始化失败")
                Log.e(TAG, "initModel: Failed to unpack the model", exception)
            })
    }

    /**
     * Each hypothesis is JSON with a "text" field; for example, {"text": "abc"} appends "abc"
     * directly after earlier text with no separator. Blank segments append nothing.
     */
    override fun onResult(hypothesis: String) {
        val text = Gson().fromJson<Speech>(hypothesis, object : TypeToken<Speech>() {}.type).text
        if (text.isNotBlank()) {
            Log.d(TAG, "onResult: $text")
            binding.tvResult.append(text)
        }
    }

    /**
     * The dismiss runs first, which fires the listener that stops the stream and closes the
     * recognizer. The final text is then appended, or an empty result is reported with a toast.
     * Clearing speechStreamService afterwards lets the next recognize press start a new run.
     */
    override fun onFinalResult(hypothesis: String) {
        dialog.dismiss()
        if (Gson().fromJson<Speech>(hypothesis, object : TypeToken<Speech>() {}.type).text.isNotBlank()) {
            Log.d(TAG, "onFinalResult: ${Gson().fromJson<Speech>(hypothesis, object : TypeToken<Speech>() {}.type).text}")
            binding.tvResult.append(Gson().fromJson<Speech>(hypothesis, object : TypeToken<Speech>() {}.type).text)
        } else {
            showToast("识别结果为空")
        }
        if (speechStreamService != null) {
            speechStreamService = null
        }
    }

    override fun onPartialResult(hypothesis: String) {
        Log.d(TAG, "onPartialResult: $hypothesis")
    }

    /**
     * Only logged; nothing here dismisses the dialog.
     */
    override fun onError(e: Exception) {
        Log.e(TAG, "onError: ", e)
    }

    override fun onTimeout() {
        Log.e(TAG, "onTimeout: ")
    }

    /**
     * Gson fills only "text" and ignores other fields of the hypothesis JSON.
     */
    data class Speech(val text: String)

    /**
     * Acts as a toggle. While a stream service exists, a call stops it; otherwise it clears the
     * result, shows the dialog and starts a run. Exceptions thrown synchronously are logged and
     * close the dialog.
     */
    private fun recognizeFile(audioEntity: AudioEntity) {
        if (speechStreamService != null) {
            speechStreamService?.stop()
            speechStreamService = null
        } else {
            runCatching {
                binding.tvResult.text = ""
                dialog.show()
                // WAV input, judged by MIME type or ".wav" suffix, is streamed directly; any other
                // format is converted into the cache directory first.
                if (audioEntity.type == "audio/x-wav" || audioEntity.path.endsWith(".wav")) {
                    val file = File(audioEntity.path)
                    // A file of 44 bytes or fewer is rejected before any recognizer is created.
                    if (file.length() <= 44) {
                        showToast("文件格式错误")
                        return
                    }
                    // The recognizer and the stream service get the same probed rate.
                    val sampleRate = getSampleRate()
                    /* 创建识别器 */
                    val rec = Recognizer(speechModel, sampleRate).also { recognizer = it }
                    /* 创建转换流服务 */
                    speechStreamService = SpeechStreamService(rec, FileInputStream(file), sampleRate)
                    speechStreamService?.start(this)
                } else {
                    /* 转换为 WAV 后再识别 */
                    // The last run's converted file is removed first, since an existing target fails.
                    val path = File(cacheDir, "stt-cache.wav").apply { delete() }.path
                    AudioConverterUtils.converterToWAV(
                        this,
                        audioEntity.path,
                        path,
                        object : OnTransformCallBack {
                            override fun onProgress(progress: Int) {}

                            // Runs after conversion finishes, outside the outer runCatching, so it
                            // repeats the size check and setup under its own runCatching.
                            override fun onSuccess(path: String) {
                                // Recorded before the size check, so even a rejected conversion
                                // result is deleted in onDestroy.
                                cachePath = path
                                val file = File(path)
                                if (file.length() <= 44) {
                                    showToast("文件格式错误")
                                    return
                                }
                                runCatching {
                                    val sampleRate = getSampleRate()
                                    /* 创建识别器 */
                                    val rec = Recognizer(speechModel, sampleRate).also { recognizer = it }
                                    /* 创建转换流服务 */
                                    speechStreamService = SpeechStreamService(rec, FileInputStream(file), sampleRate)
                                    speechStreamService?.start(this@AudioSTTActivity)
                                }.onFailure {
                                    Log.e(TAG, "recognizeFile: ", it)
                                    dialog.dismiss()
                                }
                            }

                            override fun onFail(errorCode: Int, errorMsg: String?) {
                                // No recognizer exists yet on this path, so there is nothing to
                                // close here.
                                dialog.hide()
                            }

                            override fun onCancel() {
                                dialog.hide()
                            }
                        })
                }
            }.onFailure {
                Log.e(TAG, "recognizeFile: ", it)
                dialog.dismiss()
            }
        }
    }

    private fun recognizeMicrophone(sampleRate: Float = 44100.0f) {
        if (speechService != null) {
            speechService?.stop()
            speechService = null
        } else {
            runCatching {
                /* 创建识别器 */
                val rec = Recognizer(speechModel, sampleRate);
                /* 创建语音识别服务 */
                speechService = SpeechService(rec, sampleRate)
                speechService!!.startListening(this)
            }.onFailure {
                Log.e(TAG, "recognizeMicrophone: ", it)
            }
        }
    }

    private fun pause(checked: Boolean) {
        speechService?.setPause(checked)
    }

    /**
     * Runs FFprobe synchronously on the current entity's path and takes the first "<digits> Hz" in
     * its output. For example, a stream line containing "44100 Hz" yields 44100f.
     */
    fun getSampleRate(): Float {
        var sampleRate = -1f
        FFprobeKit.executeWithArguments(arrayOf(audio!!.path)).let {
            if (ReturnCode.isSuccess(it.returnCode)) {
                it.output.let { info ->
                    LoggerUtils.d(info)
                    val regex = """([0-9]+) Hz""".toRegex()
                    val matchResult = regex.find(info)
                    matchResult?.let { result ->
                        val sampleRateStr = result.groupValues[1]
                        sampleRate = sampleRateStr.toFloat()
                    }
                }
            }
        }
        // Stays -1 when the probe fails or no rate appears in the output.
        return sampleRate
    }

    /**
     * Releases the player, both services, the recognizer and the model. The converted file is then
     * deleted on an IO coroutine, off the main thread.
     */
    override fun onDestroy() {
        super.onDestroy()
        mediaPlayManager.stop()
        mediaPlayManager.release()
        speechService?.stop()
        speechService?.shutdown()
        speechStreamService?.stop()
        recognizer?.close()
        speechModel?.close()
        destroyInformationFlowAd(this)
        CoroutineScope(Dispatchers.IO).launch {
            if (cachePath != null) {
                File(cachePath!!).delete()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        loadInformationFlowAd(this, binding.ad)
    }

    companion object {

        private const val TAG = "AudioSTTActivity"

        /**
         * Opens the screen with no entity, so it starts with the permission request and the import
         * screen.
         */
        fun start(context: Context) {
            context.goActivity(
                AudioSTTActivity::class.java
            )
        }

        /**
         * Passes the entity under the "audio" key that initView reads back.
         */
        fun start(context: Context, audioEntity: AudioEntity) {
            context.goActivity(
                AudioSTTActivity::class.java
            ) {
                putExtra("audio", audioEntity)
            }
        }
    }

}
