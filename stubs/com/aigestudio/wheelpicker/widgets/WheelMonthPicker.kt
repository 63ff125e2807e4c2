// Stand-in for the WheelPicker library (com.aigestudio.wheelpicker.widgets): month wheel (1..12).
package com.aigestudio.wheelpicker.widgets

import android.content.Context
import android.util.AttributeSet
import com.aigestudio.wheelpicker.WheelPicker

class WheelMonthPicker(context: Context, attrs: AttributeSet?) : WheelPicker(context, attrs) {
    init {
        setData(1, 12)
    }

    fun setSelectedMonth(month: Int) = setSelectedItemPosition(month - 1, false)
}
