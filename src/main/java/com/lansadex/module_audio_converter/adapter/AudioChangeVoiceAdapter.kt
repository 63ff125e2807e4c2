/*
 * RecyclerView adapter for voice options with single selection: the adapter holds the selected
 * index, and binding highlights that row. A tap moves the selection, redraws all rows and passes
 * the tapped item to the listener. getSelectedItem returns the index and item for callers that
 * read the choice later.
 */
package com.lansadex.module_audio_converter.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.huawei.hms.audioeditor.sdk.ChangeVoiceOption
import com.lansadex.module_audio_converter.databinding.ItemChangeVoiceBinding

/** Items are (voice type, label, mipmap icon id); a tap selects the row and reports it. */
class AudioChangeVoiceAdapter : RecyclerView.Adapter<AudioChangeVoiceAdapter.Holder>() {

    class Holder(val binding: ItemChangeVoiceBinding) : RecyclerView.ViewHolder(binding.root)

    private val list = mutableListOf<Triple<ChangeVoiceOption.VoiceType, String, Int>>()
    /**
     * -1 means nothing is selected, and setNewData resets to it.
     */
    private var selected = -1
    private var onClick: ((Triple<ChangeVoiceOption.VoiceType, String, Int>) -> Unit)? = null

    fun setNewData(data: List<Triple<ChangeVoiceOption.VoiceType, String, Int>>) {
        list.clear()
        list.addAll(data)
        selected = -1
        notifyDataSetChanged()
    }

    fun setOnClickListener(listener: (Triple<ChangeVoiceOption.VoiceType, String, Int>) -> Unit) {
        onClick = listener
    }

    fun getSelectedItem(): Pair<Int, Triple<ChangeVoiceOption.VoiceType, String, Int>>? =
        list.getOrNull(selected)?.let { selected to it }

    override fun getItemCount() = list.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemChangeVoiceBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = list[position]
        with(holder.binding) {
            ivIcon.setImageResource(item.third)
            tvName.text = item.second
            root.isSelected = position == selected
            // The highlight is a fixed ARGB color, and 0 makes unselected rows transparent.
            root.setBackgroundColor(if (position == selected) 0xFFE8EEFF.toInt() else 0)
            root.setOnClickListener {
                // The position is read at tap time instead of using the bound position, which can
                // be out of date after list changes.
                selected = holder.bindingAdapterPosition
                notifyDataSetChanged()
                onClick?.invoke(list[selected])
            }
        }
    }
}
