/*
 * Backs a selectable list of import rows: setNewData replaces the rows, taps flip a row's
 * selection, and callers report copy progress and results by position through updateProgress,
 * updateSuccess and updateFail. Each change edits the row object in place and notifies only that
 * position, so a position stays valid only until the next setNewData. In single mode, a tap on an
 * unselected row first clears the rows that selectedPositions reports.
 */
package com.lansadex.module_audio_converter.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lansadex.lib_base.recycler.sizeInUnit
import com.lansadex.lib_base.utils.DateTimeUtils.toTime
import com.lansadex.module_audio_converter.data.AudioImportData
import com.lansadex.module_audio_converter.data.AudioImportData.State
import com.lansadex.module_audio_converter.databinding.ItemAudioImportBinding

class AudioImportAdapter : RecyclerView.Adapter<AudioImportAdapter.Holder>() {

    class Holder(val binding: ItemAudioImportBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Holds the caller's own row objects, so selection, progress and state edits are visible
     * through them.
     */
    private val list = mutableListOf<AudioImportData>()
    private var single = false

    /** Selected rows not imported yet, ascending. */
    val selectedPositions: List<Int> get() = list.indices.filter { list[it].selected && list[it].state != State.DONE }

    fun setNewData(data: List<AudioImportData>) {
        list.clear()
        list.addAll(data)
        notifyDataSetChanged()
    }

    /** At most one row stays selected. */
    fun openSingleMode() {
        // Affects only later taps; rows already selected stay selected.
        single = true
    }

    fun updateProgress(position: Int, progress: Float) {
        list[position].progress = progress
        notifyItemChanged(position)
    }

    fun updateSuccess(position: Int) = setState(position, State.DONE)

    fun updateFail(position: Int) = setState(position, State.FAILED)

    private fun setState(position: Int, state: State) {
        list[position].state = state
        notifyItemChanged(position)
    }

    /**
     * In single mode, tapping the selected row just clears it, since the clearing loop runs only
     * when the tapped row is unselected.
     */
    private fun toggle(position: Int) {
        val item = list[position]
        if (single && !item.selected) selectedPositions.forEach {
            list[it].selected = false
            notifyItemChanged(it)
        }
        item.selected = !item.selected
        notifyItemChanged(position)
    }

    override fun getItemCount() = list.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemAudioImportBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = list[position]
        with(holder.binding) {
            tvTitle.text = item.entity.title
            tvInfo.text = "${item.entity.size.sizeInUnit(withUnit = true)}  ${item.entity.duration.toTime()}"
            // The fraction maps to a 0..100 bar; for example, 0.5 gives 50.
            progress.progress = (item.progress * 100).toInt()
            tvState.text = when (item.state) {
                State.DONE -> "完成"
                State.FAILED -> "失败"
                State.NONE -> ""
            }
            cbSelect.isChecked = item.selected
            root.isSelected = item.selected
            root.setBackgroundColor(if (item.selected) 0xFFE8EEFF.toInt() else 0)
            // Reads the position at tap time instead of capturing position, which can be stale
            // once rows move.
            root.setOnClickListener { toggle(holder.bindingAdapterPosition) }
        }
    }
}
