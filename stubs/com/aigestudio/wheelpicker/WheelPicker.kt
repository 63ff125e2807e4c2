// Stand-in for the WheelPicker library (com.aigestudio.wheelpicker): a NumberPicker over a run of Ints.
package com.aigestudio.wheelpicker

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.NumberPicker

open class WheelPicker(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    fun interface OnItemSelectedListener {
        fun onItemSelected(picker: WheelPicker, data: Any, position: Int)
    }

    private val picker = NumberPicker(context).apply { descendantFocusability = FOCUS_BLOCK_DESCENDANTS }
    private var listener: OnItemSelectedListener? = null

    init {
        gravity = Gravity.CENTER
        addView(picker)
        picker.setOnValueChangedListener { _, _, v -> listener?.onItemSelected(this, v, v - picker.minValue) }
    }

    /** Shows the values [first]..[last]. */
    protected fun setData(first: Int, last: Int) {
        picker.maxValue = maxOf(last, picker.maxValue)
        picker.minValue = first
        picker.maxValue = last
    }

    fun setOnItemSelectedListener(listener: OnItemSelectedListener) {
        this.listener = listener
    }

    /**
     * animate is ignored and the value jumps at once, unlike the library, which can scroll there
     * with animation.
     */
    fun setSelectedItemPosition(position: Int, animate: Boolean) {
        picker.value = picker.minValue + position
    }
}
