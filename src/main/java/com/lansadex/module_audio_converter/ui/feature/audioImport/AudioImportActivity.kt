/*
 * Lists the audio files found by a media scan, lets the user pick rows, and copies the picked
 * files into an app-private "import" folder, saving each copy as a new audio record. Once the
 * read-audio permission is granted, scanAudioMedia fills data on an IO coroutine and hands wrapped
 * rows to the adapter on the main thread. importSelected reads the adapter's selected positions,
 * builds matching input and output path lists, and passes them to FileUtils.copyFiles, whose
 * callbacks update each row's progress and state. The canBack flag, set by those callbacks and
 * read by back, keeps the user on the screen from onStart until onSuccess or onFail.
 */
package com.lansadex.module_audio_converter.ui.feature.audioImport

import android.Manifest.permission.READ_MEDIA_AUDIO
import android.content.Context
import android.net.Uri
import com.lansadex.lib_base.app.BaseActivity
import com.lansadex.lib_base.app.BaseViewModel
import com.lansadex.lib_base.listener.OnProgressListener
import com.lansadex.lib_base.recycler.goActivity
import com.lansadex.lib_base.utils.FileUtils
import com.lansadex.lib_permission.PermissionBuilder
import com.lansadex.module_audio_converter.adapter.AudioImportAdapter
import com.lansadex.module_audio_converter.data.AudioImportData
import com.lansadex.module_audio_converter.data.database.AudioEntity
import com.lansadex.module_audio_converter.databinding.ActivityAudioImportBinding
import com.lansadex.module_audio_converter.util.AudioRepository
import com.lansadex.module_audio_converter.util.MediaScanUtils
import com.sc.lib_ad.destroyInformationFlowAd
import com.sc.lib_ad.loadInformationFlowAd
import java.io.File

class AudioImportActivity : BaseActivity<BaseViewModel,ActivityAudioImportBinding>(ActivityAudioImportBinding::inflate) {

    companion object {
        fun start(context: Context) {
            context.goActivity(AudioImportActivity::class.java)
        }
    }

    lateinit var audioImportAdapter:AudioImportAdapter

    /**
     * Holds the scanned entries in the same order as the adapter rows, and only scanAudioMedia
     * adds to it.
     */
    private val data = arrayListOf<AudioEntity>()

    /**
     * Set false in onStart and true again in onFail or onSuccess, so back only finishes the
     * activity while no copy is running.
     */
    var canBack = true

    override fun onResume() {
            super.onResume()
            // The ad is loaded on every resume and released in onDestroy.
            loadInformationFlowAd(this,binding.ad)
        }

    override fun onDestroy() {
        super.onDestroy()
        destroyInformationFlowAd(this)
    }

    override fun initView() {
        initButton()
        audioImportAdapter = AudioImportAdapter()
        binding.rv.itemAnimator = null
        binding.rv.adapter = audioImportAdapter
        // The scan runs only inside the grant callback, so if the permission is denied the list
        // stays empty.
        applyPermission(READ_MEDIA_AUDIO){ scanAudioMedia() }

        // System back presses go through back, which checks canBack before finishing.
        replaceBackPressCallback("确保任务完成",::back)
    }

    fun back(){
        if (canBack) finish() else showToast("请等待导入完成")
    }

    fun scanAudioMedia(){
        launchIO {
            val audios = MediaScanUtils.scanAudio(this@AudioImportActivity)
                .map { AudioEntity(it.id,it.title,0L,size = it.size, fileName = it.fileName, path = it.path, uri = it.uri,duration = it.duration, type = it.type) }
            // An empty scan leaves the adapter untouched.
            if (audios.isNotEmpty()) {
                // Rows are sorted by path, then type, before they reach the adapter, so adapter
                // positions are also indices into data; importSelected relies on that match.
                data.addAll(audios.sortedWith(compareBy({ it.path }, { it.type })))
                withMain {
                    audioImportAdapter.setNewData(data.map { AudioImportData(it) })
                }
            }
        }
    }

    private fun initButton(){
        binding.btnOk.setOnClickListener { importSelected() }
    }

    private fun applyPermission(permission: String, event: () -> Unit) {
        PermissionBuilder(permission).onGranted(event).build(this)
    }


    /**
     * 导入所选音频
     */
    private fun importSelected(){
        launchIO {
            // selectedPositions holds adapter rows, while the copy callbacks report taskIndex into
            // selectedAudios, inputs and outputs, which share one order, so indexes[taskIndex] maps
            // a task back to its row.
            val indexes = audioImportAdapter.selectedPositions
            val selectedAudios = indexes.map {data[it]}
            val inputs = selectedAudios.map { it.path }
            // Each output goes under filesDir/import, keeps the source file name and is passed
            // through FileUtils.generateNotSamePath.
            val outputs = selectedAudios.map { FileUtils.generateNotSamePath(File(filesDir,"import").path, it.fileName) }
            FileUtils.copyFiles(inputs,outputs,object : OnProgressListener{
                override fun onCopyStart(
                    taskIndex: Int,
                    inputFile: String?,
                    outputFile: String?
                ) {
                    super.onCopyStart(taskIndex, inputFile, outputFile)
                }

                override fun onProgressUpdate(
                    progress: Float,
                    loadCurrent: Long,
                    loadTotal: Long,
                    loadSpeed: Float,
                    runTime: Float
                ) {
                    super.onProgressUpdate(progress, loadCurrent, loadTotal, loadSpeed, runTime)
                }

                override fun onStart(totalTask: Int, totalPower: Long) {
                    super.onStart(totalTask, totalPower)
                    binding.btnOk.text = "上传中"
                    // Disabling the button stops importSelected from starting a second copy while
                    // this one runs.
                    binding.btnOk.isEnabled = false
                    canBack=false
                }

                override fun onCopyProgressUpdate(
                    taskIndex: Int,
                    progress: Float,
                    loadCurrent: Long,
                    loadTotal: Long,
                    loadSpeed: Float,
                    runTime: Float
                ) {
                    super.onCopyProgressUpdate(
                        taskIndex,
                        progress,
                        loadCurrent,
                        loadTotal,
                        loadSpeed,
                        runTime
                    )
                    // Progress is reported per task, and indexes turns the task number back into
                    // the row to redraw.
                    audioImportAdapter.updateProgress(indexes[taskIndex],progress)
                }

                override fun onCopySuccess(
                    taskIndex: Int,
                    inputFile: String,
                    outputFile: String
                ) {
                    super.onCopySuccess(taskIndex, inputFile, outputFile)
                    // The new id hashes the old id together with both paths, so one source copied
                    // to two outputs gets two ids. For example, id 5, "/a.mp3" and
                    // ".../import/a.mp3" hash the string "5/a.mp3.../import/a.mp3". The path and
                    // uri both point at the copy, and fileName is the text after the last "/".
                    val item = selectedAudios[taskIndex].copy(
                        id = "${selectedAudios[taskIndex].id}$inputFile$outputFile".hashCode().toLong(),
                        fileName = outputFile.substringAfterLast("/"),
                        path = outputFile,
                        uri = Uri.parse(outputFile).toString(),
                        dateAdded = System.currentTimeMillis()
                    )
                    audioImportAdapter.updateSuccess(indexes[taskIndex])
                    // The save runs in its own IO coroutine, so the callback returns without
                    // waiting for the repository write.
                    launchIO {
                        AudioRepository.add(item)
                    }
                }

                override fun onCopyFail(taskIndex: Int, e: Throwable) {
                    super.onCopyFail(taskIndex, e)
                    audioImportAdapter.updateFail(indexes[taskIndex])
                }

                override fun onFail(error: Throwable) {
                    super.onFail(error)
                    launchMain {
                        binding.btnOk.text = "重试"
                        // The button keeps its importSelected listener, so tapping "重试" reruns the
                        // copy over the adapter's current selection.
                        binding.btnOk.isEnabled = true
                        canBack=true
                    }
                }

                override fun onSuccess() {
                    super.onSuccess()
                    launchMain {
                        binding.btnOk.text = "完成"
                        binding.btnOk.isEnabled = true
                        canBack=true
                        // The listener is replaced, so the next tap closes the screen instead of
                        // starting another import.
                        binding.btnOk.setOnClickListener { finish() }
                    }
                }
            })
        }
    }
}
