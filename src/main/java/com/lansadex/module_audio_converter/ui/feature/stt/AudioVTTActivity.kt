/*
 * Lets a user pick a video, extracts its audio track into a WAV file in the cache directory, plays
 * that audio back, and transcribes it offline with a Vosk model into a scrollable text view that
 * can be copied. initView starts unpacking the model and extracting the audio at the same time.
 * Only a successful extraction sets cachePath, and until then the recognize button does nothing.
 * recognizeFile reads the sample rate with FFprobe, builds a Recognizer and streams the file
 * through SpeechStreamService, with this activity receiving the results as the listener. A modal
 * dialog stays up while recognition runs, and onDestroy releases the player, the services, the
 * recognizer and the model, then deletes the WAV.
 */
package com.lansadex.module_audio_converter.ui.feature.stt

import android.content.Context
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.View
import com.arthenica.ffmpegkit.FFprobeKit
import com.arthenica.ffmpegkit.FFprobeSession
import com.arthenica.ffmpegkit.ReturnCode
import com.lansadex.lib_base.app.BaseActivity
import com.lansadex.lib_base.app.BaseViewModel
import com.lansadex.lib_base.recycler.copyToClipboard
import com.lansadex.lib_base.recycler.goActivity
import com.lansadex.lib_base.recycler.sizeInUnit
import com.lansadex.lib_base.utils.DateTimeUtils
import com.lansadex.lib_base.utils.LoggerUtils
import com.lansadex.lib_base.utils.MediaPlayManager
import com.lansadex.lib_base.utils.MediaUtils
import com.lansadex.lib_base.utils.MediaUtils.MediaFile
import com.lansadex.lib_base.utils.PicSelector
import com.lansadex.lib_base.utils.PictureSelectorUtils
import com.lansadex.lib_dialog.dialog.DialogBuilder
import com.lansadex.module_audio_converter.databinding.ActivityAudioConverterSttBinding
import com.lansadex.module_audio_converter.util.AudioSeparationUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.huawei.hms.audioeditor.sdk.AudioExtractCallBack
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
 * The activity is the RecognitionListener for both the file service and the microphone service, so
 * results from either arrive in the same onResult and onFinalResult handlers.
 */
class AudioVTTActivity : BaseActivity<BaseViewModel, ActivityAudioConverterSttBinding>(ActivityAudioConverterSttBinding::inflate),
    RecognitionListener {

    /**
     * Gson parses Vosk's JSON hypotheses into this class, and only the "text" field is read from
     * them.
     */
    data class Speech(val text: String)

    /**
     * Built lazily on the first recognition and not cancelable, so the user can only stop a run
     * through its button.
     */
    private val dialog by lazy {
        DialogBuilder(this)
            .setIsCancelable(false)
            .createTipDialogBuilder()
            .setTitleText("提示")
            .setMessageText("识别中,请勿离开此页面...")
            .setOkButtonText("停止识别")
            .setOkButtonClickListener {
                speechStreamService?.stop()
            }
            .isSingleButton(true)
            .createDialog()
            .apply {
                // Every dismissal stops the stream and closes the recognizer, including the one in
                // onFinalResult, so recognizeFile builds a fresh Recognizer for each run.
                setOnDismissListener {
                    speechStreamService?.stop()
                    recognizer?.close()
                    recognizer = null
                }
            }
    }

    /**
     * Stays null until StorageService finishes unpacking the model in the background.
     */
    private var speechModel: Model? = null
    private var recognizer: Recognizer? = null
    private var speechService: SpeechService? = null
    /**
     * Non-null while a file recognition is running; recognizeFile uses it as a start/stop toggle,
     * and onFinalResult clears it.
     */
    private var speechStreamService: SpeechStreamService? = null
    private lateinit var video: MediaFile
    /**
     * Path of the extracted WAV, set only by a successful extraction and deleted in onDestroy.
     */
    private var cachePath: String? = null
    lateinit var mediaPlayManager: MediaPlayManager

    override fun initView() {
        // The "video" extra is put by start(), and the cast assumes it is present.
        video = intent.getSerializableExtra("video") as MediaFile

        binding.ivCover.visibility = View.VISIBLE
        mediaPlayManager = MediaPlayManager()

        binding.ivCover.setImageBitmap(MediaUtils.getThumbnail(this, video))
        binding.tvTitle.text = video.displayName
        binding.tvSize.text = video.size.sizeInUnit(isBinaryUnit = true)

        bindProgress()

        binding.tvResult.movementMethod = ScrollingMovementMethod.getInstance()

        bindButton()

        LibVosk.setLogLevel(LogLevel.INFO)

        // Model unpacking and audio extraction run side by side, and neither waits for the other.
        initModel()

        showLoading("转换音频中...")
        // Writes vtt-cache.wav into cacheDir; each callback does its UI work through launchMain.
        AudioSeparationUtils.extractAudio(
            this,
            video.realPath,
            cacheDir.path,
            "vtt-cache.wav",
            object : AudioExtractCallBack {
                override fun onSuccess(filePath: String) {
                    cachePath = filePath
                    launchMain {
                        mediaPlayManager.setup(filePath)
                        stopLoading()
                    }
                }

                override fun onProgress(progress: Int) {
                    launchMain {
                        // Progress is turned into a fraction, so 45 becomes 0.45.
                        showLoading("转换音频中...", progress / 100.0f)
                    }
                }

                // A failure only hides the loading view, and cachePath stays null.
                override fun onFail(errorCode: Int) {
                    launchMain {
                        stopLoading()
                    }
                }

                override fun onCancel() {
                    launchMain {
                        stopLoading()
                    }
                }
            },
        )
    }

    private fun bindButton() {
        binding.btnRecognize.setOnClickListener {
            cachePath?.let {
                recognizeFile(it)
            }
        }

        binding.btnPlay.setOnClickListener {
            // The label toggles on tap, but each time update from the player sets it back to "暂停".
            it.isSelected = !it.isSelected
            binding.btnPlay.text = if (it.isSelected) "暂停" else "试听"
            mediaPlayManager.playOrPause()
        }

        binding.btnCopy.setOnClickListener {
            binding.tvResult.text.toString().copyToClipboard(this)
        }
    }

    /**
     * The seek bar's max and progress both take the player's raw time values, so they stay on one
     * scale.
     */
    private fun bindProgress() {
        mediaPlayManager.setOnTimeUpdateListener {
            binding.tvTimeStart.text = DateTimeUtils.toTime(it)
            binding.btnPlay.text = "暂停"
            binding.btnPlay.isSelected = true
            binding.seekBar.progress = it.toInt()
        }

        mediaPlayManager.setOnCompletionListener {
            binding.btnPlay.text = "试听"
            binding.btnPlay.isSelected = false
            // On completion, the start label copies the end label so that it shows the full
            // duration.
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

        // User drags on the seek bar go straight to the player.
        binding.seekBar.setOnSeekBarChangeListener(mediaPlayManager)
    }

    companion object {
        private const val TAG = "AudioVTTActivity"


        /**
         * Opens a single-video picker first, and launches the activity only from its result
         * listener, with the picked file as the "video" extra.
         */
        fun start(context: Context) {
            PicSelector.Build(context)
                .isSingleMode(true)
                .selectType(PictureSelectorUtils.SelectType.Video)
                .setResultListener {
                    context.goActivity(AudioVTTActivity::class.java) {
                        putExtra("video", it)
                    }
                }
                .build()
        }
    }

    private fun initModel() {
        // Unpacks the named model asset into the "model" target and loads it in the background;
        // failure only toasts and logs, which leaves speechModel null.
        StorageService.unpack(this, "vosk-model-small-cn-0.22", "model",
            { speechModel = it }, { exception ->
                showToast("初始化失败")
                Log.e(TAG, "initModel: Failed to unpack the model", exception)
            })
    }

    /**
     * Each segment is appended with no separator, so the segments "你好" and "世界" give "你好世界".
     */
    override fun onResult(hypothesis: String) {
        val speech = Gson().fromJson<Speech>(hypothesis, object : TypeToken<Speech>() {}.type)
        if (speech.text.isNotBlank()) {
            Log.d(TAG, "onResult: ${speech.text}")
            binding.tvResult.append(speech.text)
        }
    }

    /**
     * Dismissing the dialog also runs its listener, which closes the recognizer. The "empty" toast
     * looks only at this final segment, even if earlier segments were appended.
     */
    override fun onFinalResult(hypothesis: String) {
        dialog.dismiss()
        val speech = Gson().fromJson<Speech>(hypothesis, object : TypeToken<Speech>() {}.type)
        if (speech.text.isNotBlank()) {
            Log.d(TAG, "onFinalResult: ${speech.text}")
            binding.tvResult.append(speech.text)
        } else
            showToast("识别结果为空")

        // Clearing the field lets the next tap start a new run instead of stopping one.
        if (speechStreamService != null)
            speechStreamService = null
    }

    override fun onPartialResult(hypothesis: String) {
        Log.d(TAG, "onPartialResult: $hypothesis")
    }

    override fun onError(e: Exception) {
        Log.e(TAG, "onError: ", e)
    }

    override fun onTimeout() {
        Log.e(TAG, "onTimeout: ")
    }

    /**
     * Works as a toggle: a call while a stream exists stops that stream instead of starting a new
     * one.
     */
    private fun recognizeFile(path: String) {
        if (speechStreamService != null) {
            speechStreamService?.stop()
            speechStreamService = null
        } else {
            runCatching {
                dialog.show()
                val file = File(path)
                // 44 bytes is the size of a bare WAV header
                if (file.length() <= 44) {
                    showToast("文件格式错误")
                    return
                }
                // getSampleRate returns -1 when no rate is found, and that value is passed on
                // unchanged.
                val sampleRate = getSampleRate(path)
                // Kept in a field so the dismiss listener and onDestroy can close it.
                val rec = Recognizer(speechModel, sampleRate).also { recognizer = it }
                speechStreamService = SpeechStreamService(rec, FileInputStream(file), sampleRate)
                speechStreamService?.start(this)
            }.onFailure {
                Log.e(TAG, "recognizeFile: ", it)
                dialog.dismiss()
            }
        }
    }

    /**
     * Uses the same toggle pattern as recognizeFile with a default rate of 44100; its Recognizer
     * is not kept in the recognizer field.
     */
    private fun recognizeMicrophone(sampleRate: Float = 44100.0f) {
        if (speechService != null) {
            speechService?.stop()
            speechService = null
        } else {
            runCatching {
                val rec = Recognizer(speechModel, sampleRate)
                speechService = SpeechService(rec, sampleRate)
                speechService?.startListening(this)
            }.onFailure {
                Log.e(TAG, "recognizeMicrophone: ", it)
            }
        }
    }

    private fun pause(checked: Boolean) {
        speechService?.setPause(checked)
    }

    /**
     * Runs FFprobe on the path and reads the first "<digits> Hz" in its output, so "Audio:
     * pcm_s16le, 16000 Hz, mono" gives 16000f. A failed probe or no match gives -1f.
     */
    fun getSampleRate(path: String): Float {
        val session: FFprobeSession = FFprobeKit.execute(path)
        if (ReturnCode.isSuccess(session.returnCode)) {
            val str = session.output
            LoggerUtils.d(str)
            val regex = Regex("([0-9]+) Hz")
            val matchResult = regex.find(str)
            if (matchResult != null)
                return matchResult.groupValues[1].toFloat()
        }
        return -1f
    }

    /**
     * The services are stopped before the recognizer is closed, and the recognizer is closed
     * before the model it was built from.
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

        destroyInformationFlowAd()

        // The file is deleted on a standalone IO scope, so the deletion is not tied to the
        // activity's lifecycle.
        CoroutineScope(Dispatchers.IO).launch {
            cachePath?.let {
                File(it).delete()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The ad is loaded on every resume and destroyed only in onDestroy.
        loadInformationFlowAd(binding.ad)
    }
}
