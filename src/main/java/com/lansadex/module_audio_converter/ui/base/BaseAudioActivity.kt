/*
 * Base screen for editing one audio file: it shows the file's size, format, title and duration,
 * plays it with a seek bar and a waveform, and keeps a clip range in milliseconds that the user
 * moves in 1000 ms steps or by dragging. Subclasses supply a body fragment, an optional head
 * fragment and a title. On rename, save or download it first needs an `AudioEntity`. After the
 * storage permission is granted, the body fragment produces an input path, which is then either
 * converted to the chosen format or copied. Saved results are added to `AudioRepository`.
 * `initView` creates the player before `initDisplay` uses it, and the clip setters push every
 * change to the views and to the body fragment.
 */
package com.lansadex.module_audio_converter.ui.base

import android.content.Context
import android.graphics.Color
import android.net.Uri
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.lansadex.lib_base.app.BaseActivity
import com.lansadex.lib_base.app.BaseViewModel
import com.lansadex.lib_base.listener.OnProgressListener
import com.lansadex.lib_base.recycler.replaceFragment
import com.lansadex.lib_base.recycler.sizeInUnit
import com.lansadex.lib_base.utils.DateTimeUtils.toTime
import com.lansadex.lib_base.utils.FileUtils
import com.lansadex.lib_base.utils.LoggerUtils
import com.lansadex.lib_base.utils.MediaPlayManager
import com.lansadex.lib_base.utils.MediaUtils
import com.lansadex.lib_dialog.dialog.DialogBuilder
import com.lansadex.lib_permission.PermissionBuilder
import com.lansadex.module_audio_converter.AudioConverterDialog
import com.lansadex.module_audio_converter.R
import com.lansadex.module_audio_converter.data.database.AudioEntity
import com.lansadex.module_audio_converter.databinding.ActivityConverterBinding
import com.lansadex.module_audio_converter.util.AudioConverterUtils
import com.lansadex.module_audio_converter.util.AudioRepository
import com.huawei.hms.audioeditor.sdk.OnTransformCallBack
import com.sc.lib_ad.destroyInformationFlowAd
import com.sc.lib_ad.loadInformationFlowAd
import java.io.File
import java.net.URLConnection

abstract class BaseAudioActivity<B : Fragment, H : Fragment> : BaseActivity<BaseViewModel, ActivityConverterBinding>(ActivityConverterBinding::inflate) {
    /**
     * Lazy because `binding` does not exist yet at construction. The keys are the MIME strings
     * that a radio-button click writes into `audioType`, and that `save` and `download` match on.
     */
    private val audioTypeMap by lazy {
        mapOf(
            "audio/flac" to binding.rbFlac,
            "audio/mpeg" to binding.rbMp3,
            "audio/x-wav" to binding.rbWav
        )
    }

    /**
     * Set only from the player's prepared callback. Example: duration 30000 with `clipEnd` 0 sets
     * `clipEnd` to 30000. Because this field is already updated, that setter disables the end plus
     * button (30000 <= 29000 is false).
     */
    private var clipDuration: Long = 0L
        set(value) {
            field = value
            binding.audioClip.setDuration(value)
            // keep the clip range inside the new duration
            if (clipEnd > field || clipEnd == 0L) {
                clipEnd = value
                binding.audioClip.setEndPosition(value)
            }
            if (clipStart > field) {
                clipStart = 0L
                binding.audioClip.setStartPosition(0L)
            }
        }

    protected var clipStart: Long = 0L
        set(value) {
            field = value

            binding.tvDurationStart.text = value.toTime()
            // The start only steps down while above zero; plus stays enabled only while one 1000 ms
            // step keeps the start at or below the current end, so an end of 0 disables it.
            binding.ivJianLeft.isEnabled = value > 0L
            binding.ivJiaLeft.isEnabled = value + 1000 <= clipEnd

            (bodyFragment as? AudioEditorListener)?.setStartDuration(value)
        }

    /**
     * Minus stays enabled while the end is at least 1000 ms above the start, and plus while it is
     * at least 1000 ms below the duration. Example: start 2000, end 3000, duration 10000 enables
     * both. The checks read `clipStart` and `clipDuration` as they are at assignment, so assigning
     * the start first matters.
     */
    protected var clipEnd: Long = 0L
        set(value) {
            field = value

            binding.tvDurationEnd.text = value.toTime()
            binding.ivJianRight.isEnabled = value >= clipStart + 1000
            binding.ivJiaRight.isEnabled = value <= clipDuration - 1000

            (bodyFragment as? AudioEditorListener)?.setEndDuration(value)
        }

    /**
     * Created in `initView` before `initDisplay` calls `setup`. `onStop` and `onDestroy` require
     * it to be initialised.
     */
    protected lateinit var mediaPlayManager: MediaPlayManager

    /**
     * Target MIME type for save and download. When blank or equal to the entity's type, the file
     * is copied instead of converted. It is set by the radio buttons or by `updateDisplay`.
     */
    protected var audioType: String = ""

    /**
     * Comes from the "audio" intent extra or from `setAudioEntity`. While it is null, rename, save
     * and download only show a toast.
     */
    protected var audio: AudioEntity? = null

    /**
     * Shows or hides the clip slider and the clip button row together.
     */
    protected var showClip = false
        set(value) {
            field = value

            binding.audioClip.isVisible = value
            binding.layoutClip.isVisible = value
        }

    /**
     * User-chosen output name from the rename dialog. While blank, outputs keep the input file's
     * name.
     */
    internal var name = ""

    /**
     * The clip buttons are disabled until values arrive. The `clipStart` and `clipEnd` setters
     * re-enable them from the current range.
     */
    override fun initView() {
        audio = intent.getSerializableExtra("audio") as? AudioEntity
        mediaPlayManager = MediaPlayManager()
        initDisplay()
        initButton()

        // The body fragment is always placed. The head container is only made visible when a head
        // fragment exists.
        supportFragmentManager.replaceFragment(binding.otherFragmentContainer.id, bodyFragment)
        headFragment?.let { headFragment ->
            binding.importFragmentContainer.isVisible = true
            supportFragmentManager.replaceFragment(binding.importFragmentContainer.id, headFragment)
        }

        binding.ivJiaLeft.isEnabled = false
        binding.ivJianLeft.isEnabled = false
        binding.ivJiaRight.isEnabled = false
        binding.ivJianRight.isEnabled = false
        showClip = false

        // Dragging seeks playback to the new start, then assigns start before end so the end
        // buttons are evaluated against the new start.
        binding.audioClip.setRangeChange { start, end, _, _ ->
            mediaPlayManager.seekTo(start)
            clipStart = start.toLong()
            clipEnd = end.toLong()
        }

        // Taken from the entity before the player is prepared. `clipDuration` is still 0 here, so
        // the end plus button stays disabled.
        audio?.let {
            clipEnd = it.duration
        }
        binding.waveFrom.isEnabled = false
    }

    /**
     * Wires player callbacks to the views. Times are milliseconds, used directly as seek-bar and
     * waveform progress. It is only called from `initDisplay` when an entity is present.
     */
    private fun bindProgress() {
        mediaPlayManager.setOnTimeUpdateListener { time ->
            binding.tvTimeStart.text = time.toTime()
            binding.btnPlay.text = "暂停"
            binding.btnPlay.isSelected = true
            binding.seekBar.progress = time.toInt()
            binding.waveFrom.progress = time.toFloat()
        }
        mediaPlayManager.setOnCompletionListener {
            binding.btnPlay.text = "试听"
            binding.btnPlay.isSelected = false
            binding.tvTimeStart.text = binding.tvTimeEnd.text
            binding.seekBar.progress = binding.seekBar.max
            binding.waveFrom.progress = binding.waveFrom.maxProgress
        }
        // Once prepared, the views reset to zero and take the duration as their maximum.
        // `clipStart` is reset before `clipDuration`, so that setter can pull `clipEnd` into
        // range.
        mediaPlayManager.setOnPreparedListener { duration ->
            binding.btnPlay.text = "试听"
            binding.btnPlay.isSelected = false
            binding.tvTimeStart.text = "00:00"
            binding.tvTimeEnd.text = duration.toTime()
            binding.seekBar.progress = 0
            binding.seekBar.max = duration.toInt()
            binding.waveFrom.progress = 0f
            binding.waveFrom.maxProgress = duration.toFloat()
            clipStart = 0L
            clipDuration = duration
        }
        // The player itself handles seek-bar drags.
        binding.seekBar.setOnSeekBarChangeListener(mediaPlayManager)
    }

    /**
     * The body fragment must implement `AudioEditorListener`; the hard cast throws otherwise.
     * `initDisplay` then re-sets up the player and rebinds its listeners for the new file.
     */
    fun setAudioEntity(audio: AudioEntity) {
        this.audio = audio
        (bodyFragment as AudioEditorListener).setAudio(audio)
        initDisplay()
    }

    /**
     * Shows a file known only by its path. The guessed MIME type becomes `audioType`, or "" when
     * unknown, which makes a later save or download copy rather than convert.
     */
    fun updateDisplay(path: String) {
        val file = File(path)
        val length = file.length()
        val type = URLConnection.guessContentTypeFromName(file.name)
        audioType = type ?: ""
        binding.tvSize.text = "大小：" + length.sizeInUnit(withUnit = true)
        binding.tvType.text = "格式：" + (type ?: "未知格式")
        binding.tvTitle.text = file.nameWithoutExtension
        mediaPlayManager.setup(path)
        // files of 200 MB and more get a static picture instead of a waveform
        if (length < 209715200L) {
            binding.waveFrom.setBackgroundColor(Color.parseColor("#F2F4FA"))
            binding.waveFrom.setSampleFrom(path)
        } else {
            binding.waveFrom.setBackgroundResource(R.mipmap.aa_pic_yinping_you)
        }
    }

    /**
     * The title is always set. The other fields, the player and the waveform are filled only when
     * an entity is present, and the format label drops the "audio/" prefix.
     */
    private fun initDisplay() {
        binding.titleBar.setTitle(titleText)
        audio?.let { current ->
            binding.tvSize.text = "大小：" + current.size.sizeInUnit(withUnit = true)
            binding.tvType.text = "格式：" + current.type.removePrefix("audio/")
            binding.tvTitle.text = current.title
            binding.tvTimeEnd.text = current.duration.toTime()
            mediaPlayManager.setup(current.path)
            bindProgress()
            if (current.size < 209715200L) {
                binding.waveFrom.setBackgroundColor(Color.parseColor("#F2F4FA"))
                binding.waveFrom.setSampleFrom(current.path)
            } else {
                binding.waveFrom.setBackgroundResource(R.mipmap.aa_pic_yinping_you)
            }
        }
    }

    private fun initButton() {
        // Each step goes through the `clipStart` or `clipEnd` setter, then mirrors the value into
        // the clip slider. Buttons disabled by those setters keep values from leaving the range.
        binding.ivJianLeft.setOnClickListener {
            clipStart -= 1000
            binding.audioClip.setStartPosition(clipStart)
        }

        binding.ivJiaLeft.setOnClickListener {
            clipStart += 1000
            binding.audioClip.setStartPosition(clipStart)
        }

        binding.ivJianRight.setOnClickListener {
            clipEnd -= 1000
            binding.audioClip.setEndPosition(clipEnd)
        }

        binding.ivJiaRight.setOnClickListener {
            clipEnd += 1000
            binding.audioClip.setEndPosition(clipEnd)
        }

        // The label follows the toggled selection before playback changes. Time updates force it
        // back to "暂停" while playing.
        binding.btnPlay.setOnClickListener { view ->
            view.isSelected = !view.isSelected
            binding.btnPlay.text = if (view.isSelected) "暂停" else "试听"
            mediaPlayManager.playOrPause()
        }

        binding.btnRename.setOnClickListener {
            if (audio != null) {
                AudioConverterDialog.showRenameDialog(this) { newName ->
                    name = newName
                    binding.tvTitle.text = newName
                }
            } else {
                showToast("请选择文件后继续")
            }
        }

        binding.btnDownload.setOnClickListener {
            if (audio != null) {
                // After permission, the body fragment runs its `converter` with `download` as the
                // callback that receives the input path. The save button does the same with
                // `save`.
                PermissionBuilder("android.permission.MANAGE_EXTERNAL_STORAGE").onGranted {
                    (bodyFragment as AudioEditorListener).converter(::download)
                }.build(this)
            } else {
                showToast("请选择文件后继续")
            }
        }

        binding.btnSave.setOnClickListener {
            if (audio != null) {
                PermissionBuilder("android.permission.MANAGE_EXTERNAL_STORAGE").onGranted {
                    (bodyFragment as AudioEditorListener).converter(::save)
                }.build(this)
            } else {
                showToast("请选择文件后继续")
            }
        }

        // Checks the group manually because each button has its own click listener.
        for ((type, radioButton) in audioTypeMap) {
            radioButton.setOnClickListener { view ->
                binding.radioGroup.check(view.id)
                audioType = type
            }
        }
    }

    /**
     * Runs on the IO coroutine. It converts into `FileUtils.musicFile` when a different target
     * type is chosen, and copies into the app's "import" folder otherwise. An `audioType` outside
     * the three handled keys does nothing.
     */
    internal fun save(inputPath: String) {
        launchIO {
            if (audioType.isNotBlank() && audio?.type != audioType) {
                when (audioType) {
                    "audio/x-wav" -> convertFormat(true, inputPath, FileUtils.musicFile, AudioConverterUtils::converterToWAV)
                    "audio/mpeg" -> convertFormat(true, inputPath, FileUtils.musicFile, AudioConverterUtils::converterToMP3)
                    "audio/flac" -> convertFormat(true, inputPath, FileUtils.musicFile, AudioConverterUtils::converterToFLAC)
                }
            } else {
                copy(inputPath, File(filesDir, "import"), true)
            }
        }
    }

    /**
     * Same choice as `save`, but both the converted and the copied files go to
     * `FileUtils.downloadFile` and are not added to the repository.
     */
    internal fun download(inputPath: String) {
        launchIO {
            if (audioType.isNotBlank() && audio?.type != audioType) {
                when (audioType) {
                    "audio/x-wav" -> convertFormat(false, inputPath, FileUtils.downloadFile, AudioConverterUtils::converterToWAV)
                    "audio/mpeg" -> convertFormat(false, inputPath, FileUtils.downloadFile, AudioConverterUtils::converterToMP3)
                    "audio/flac" -> convertFormat(false, inputPath, FileUtils.downloadFile, AudioConverterUtils::converterToFLAC)
                }
            } else {
                copy(inputPath, FileUtils.downloadFile, false)
            }
        }
    }

    /**
     * With name "mix" and input "/a/b/song.mp3" the output is "mix.mp3". With a blank name it is
     * "song.mp3".
     */
    private suspend fun copy(inputPath: String, parentFile: File, isSave: Boolean) {
        val fileName = if (name.isBlank()) {
            inputPath.substringAfterLast("/")
        } else {
            name + "." + inputPath.substringAfterLast(".")
        }
        val outputPath = File(parentFile, fileName).path
        FileUtils.copyFile(inputPath, outputPath, object : OnProgressListener {
            override fun onProgressUpdate(
                progress: Float,
                copiedBytes: Long,
                totalBytes: Long,
                speed: Float,
                remainingTime: Float
            ) {
                super.onProgressUpdate(progress, copiedBytes, totalBytes, speed, remainingTime)
                // `progress` is a fraction. For example, 0.42 shows "转换中 42%".
                showLoading("转换中 ${(100 * progress).toInt()}%", progress)
            }

            override fun onFail(throwable: Throwable) {
                super.onFail(throwable)
                stopLoading()
                DialogBuilder(this@BaseAudioActivity).createTipDialogBuilder().isSingleButton(true)
                    .setTitleText("提示").setMessageText("下载失败").show()
            }

            override fun onSuccess() {
                super.onSuccess()
                stopLoading()
                MediaUtils.notifyMedia(this@BaseAudioActivity, outputPath)
                launchIO {
                    // saved files are added to the home list
                    if (isSave) {
                        audio?.let { current ->
                            val id = "${current.id}$inputPath$outputPath".hashCode().toLong()
                            val title = name.ifBlank { current.title }
                            val type = audioType.removePrefix("audio/").ifBlank { current.type }
                            // Positional arguments, so their order must follow the `AudioEntity`
                            // constructor. The type is stored without the "audio/" prefix, falling
                            // back to the source's type.
                            val entity = current.copy(
                                id,
                                title,
                                System.currentTimeMillis(),
                                File(outputPath).length(),
                                outputPath.substringAfterLast("/"),
                                outputPath,
                                Uri.parse(outputPath).toString(),
                                current.duration,
                                type,
                                false
                            )
                            AudioRepository.add(entity)
                        }
                    }
                }
                // The download message shows the path relative to "/storage/emulated/0/" when it
                // starts with that prefix.
                DialogBuilder(this@BaseAudioActivity).createTipDialogBuilder()
                    .isSingleButton(true).setTitleText("提示")
                    .setMessageText(
                        if (isSave) {
                            "保存成功,已添加至首页"
                        } else {
                            """
                            下载成功
                            
                            可前往文件管理查看文件
                            路径: ${outputPath.removePrefix("/storage/emulated/0/")}
                            """.trimIndent()
                        }
                    ).show()
            }
        })
    }

    /**
     * Runs one of the `AudioConverterUtils` functions with a callback that drives the loading
     * dialog and the result dialog. Unlike `copy`, a user name is used as the file name with no
     * extension added.
     */
    private fun convertFormat(
        isSave: Boolean,
        inputPath: String,
        parentFile: File,
        converter: (Context, String, String, OnTransformCallBack) -> Unit
    ) {
        val fileName = name.ifBlank { inputPath.substringAfterLast("/") }
        val outputPath = File(parentFile, fileName).path
        converter(this, inputPath, outputPath, object : OnTransformCallBack {
            override fun onProgress(progress: Int) {
                // The converter reports whole percents, which are scaled to the 0 to 1 fraction
                // `showLoading` takes.
                showLoading("转换中 $progress%", progress / 100f)
            }

            override fun onFail(errorCode: Int, errorMessage: String?) {
                stopLoading()
                LoggerUtils.d(errorCode)
                // 1006: the target file already exists
                DialogBuilder(this@BaseAudioActivity).createTipDialogBuilder().isSingleButton(true)
                    .setTitleText("提示")
                    .setMessageText(if (errorCode == 1006) "文件已存在" else "下载失败").show()
            }

            // The media scan uses the path computed here, while the entity and the message use the
            // `path` the converter reports.
            override fun onSuccess(path: String) {
                stopLoading()
                MediaUtils.notifyMedia(this@BaseAudioActivity, outputPath)
                launchIO {
                    // saved files are added to the home list
                    if (isSave) {
                        audio?.let { current ->
                            val id = "${current.id}$inputPath$path".hashCode().toLong()
                            val title = name.ifBlank { current.title }
                            val type = audioType.removePrefix("audio/").ifBlank { current.type }
                            val entity = current.copy(
                                id,
                                title,
                                System.currentTimeMillis(),
                                File(path).length(),
                                path.substringAfterLast("/"),
                                path,
                                Uri.parse(path).toString(),
                                current.duration,
                                type,
                                false
                            )
                            AudioRepository.add(entity)
                        }
                    }
                }
                DialogBuilder(this@BaseAudioActivity).createTipDialogBuilder().isSingleButton(true)
                    .setTitleText("提示")
                    .setMessageText(
                        if (isSave) {
                            "保存成功,已添加至首页"
                        } else {
                            """
                            下载成功
                            
                            可前往文件管理查看文件
                            路径: ${path.removePrefix("/storage/emulated/0/")}
                            """.trimIndent()
                        }
                    ).show()
            }

            override fun onCancel() {
                stopLoading()
                showToast("任务取消")
            }
        })
    }

    /**
     * Playback halts whenever the screen leaves view.
     */
    override fun onStop() {
        super.onStop()
        mediaPlayManager.stop()
    }

    /**
     * Frees the player and the ad when the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        mediaPlayManager.release()
        destroyInformationFlowAd()
    }

    override fun onResume() {
        super.onResume()
        // The ad is loaded again on every resume.
        loadInformationFlowAd(binding.ad)
    }

    /**
     * Placed in the other-fragment container. It must implement `AudioEditorListener` for
     * `setAudioEntity`, `save` and `download`.
     */
    abstract val bodyFragment: B

    /**
     * When null, no head fragment is added.
     */
    abstract val headFragment: H?

    abstract val titleText: String
}
