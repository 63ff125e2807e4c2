/*
 * Lists the device's MediaStore audio newest first in a single-select adapter: initView scans
 * inside launchIO, then in withMain fills data and the adapter from the same sorted list.
 * getSelected maps the adapter's first selected position back into data, and returns null before
 * the scan lands or when nothing is selected.
 */
package com.lansadex.module_audio_converter.ui.feature.audioImport

import androidx.recyclerview.widget.LinearLayoutManager
import com.lansadex.lib_base.app.BaseFragment
import com.lansadex.lib_base.app.BaseViewModel
import com.lansadex.module_audio_converter.adapter.AudioImportAdapter
import com.lansadex.module_audio_converter.data.AudioImportData
import com.lansadex.module_audio_converter.data.database.AudioEntity
import com.lansadex.module_audio_converter.databinding.FragmentRvBinding
import com.lansadex.module_audio_converter.util.MediaScanUtils

/** The "本地" tab: the device's audio, newest first, one selectable. */
class ImportLocalFragment :
    BaseFragment<BaseViewModel, FragmentRvBinding>(FragmentRvBinding::inflate) {

    private val audioImportAdapter = AudioImportAdapter().apply { openSingleMode() }

    // Same order as the adapter rows, so a selected position indexes it.
    private val data = mutableListOf<AudioEntity>()

    override fun initView() {
        binding.rv.layoutManager = LinearLayoutManager(requireContext())
        // With no item animator, notifyItemChanged redraws rows without a change animation.
        binding.rv.itemAnimator = null
        binding.rv.adapter = audioImportAdapter
        // Taken before launching, because requireContext throws once the fragment is detached.
        val context = requireContext()
        launchIO {
            val audios = MediaScanUtils.scanAudio(context).sortedByDescending { it.dateAdded }
            withMain {
                data.clear()
                data.addAll(audios)
                audioImportAdapter.setNewData(audios.map { AudioImportData(it) })
            }
        }
    }

    fun getSelected(): AudioEntity? = audioImportAdapter.selectedPositions.firstOrNull()?.let { data[it] }
}
