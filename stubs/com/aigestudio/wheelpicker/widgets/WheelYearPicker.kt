// Stand-in for the WheelPicker library (com.aigestudio.wheelpicker.widgets): year wheel.
package com.aigestudio.wheelpicker.widgets

import android.content.Context
import android.util.AttributeSet
import com.aigestudio.wheelpicker.WheelPicker

class WheelYearPicker(context: Context, attrs: AttributeSet?) : WheelPicker(context, attrs) {
    fun setYearFrame(start: Int, end: Int) = setData(start, end)
}
