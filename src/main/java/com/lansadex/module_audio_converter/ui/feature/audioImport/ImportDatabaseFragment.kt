/*
 * Lists every stored AudioEntity from the audio database, newest first, so one can be picked. Rows
 * are read on an IO coroutine, sorted by dateAdded, copied into data and then wrapped as
 * AudioImportData for the adapter on the main thread. getSelected maps the adapter's first
 * selected position back to the matching entry in data.
 */
package com.lansadex.module_audio_converter.ui.feature.audioImport

import androidx.recyclerview.widget.LinearLayoutManager
import com.lansadex.lib_base.app.BaseFragment
import com.lansadex.lib_base.app.BaseViewModel
import com.lansadex.module_audio_converter.adapter.AudioImportAdapter
import com.lansadex.module_audio_converter.data.AudioImportData
import com.lansadex.module_audio_converter.data.database.AudioDatabase
import com.lansadex.module_audio_converter.data.database.AudioEntity
import com.lansadex.module_audio_converter.databinding.FragmentRvBinding

class ImportDatabaseFragment :
    BaseFragment<BaseViewModel, FragmentRvBinding>(FragmentRvBinding::inflate) {

    lateinit var audioImportAdapter: AudioImportAdapter
    private val db by lazy { AudioDatabase.getInstance() }
    /**
     * Kept in the same order as the adapter items, so a selected position indexes straight into
     * this list.
     */
    private val data = mutableListOf<AudioEntity>()

    override fun initView() {
        binding.rv.layoutManager = LinearLayoutManager(requireContext())
        audioImportAdapter = AudioImportAdapter().apply {
            openSingleMode()
        }
        binding.rv.itemAnimator = null
        binding.rv.adapter = audioImportAdapter
        launchIO {
            val audioEntities = db.audioDao().getAll()
            // Sorting descending puts the largest dateAdded first, for example 300, 200, 100.
            val sortedAudioEntity = audioEntities.sortedByDescending { it.dateAdded }
            data.addAll(sortedAudioEntity)
            val audioImportData = data.map {
                AudioImportData(it)
            }
            // The adapter is only updated on the main thread, after the list has been built on IO.
            launchMain {
                audioImportAdapter.setNewData(audioImportData)
            }
        }
    }

    /**
     * Returns null when nothing is selected, including before the load has finished.
     */
    fun getSelected(): AudioEntity? {
        val selectedPositions = audioImportAdapter.selectedPositions
        if (selectedPositions.isNotEmpty()) {
            // Only the first selected position is used; for example, [2] returns the third-newest
            // entity.
            return data[selectedPositions[0]]
        }
        return null
    }
}
