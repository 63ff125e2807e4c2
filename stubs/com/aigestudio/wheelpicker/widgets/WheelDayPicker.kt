// Stand-in for the WheelPicker library (com.aigestudio.wheelpicker.widgets): day wheel (1..31).
package com.aigestudio.wheelpicker.widgets

import android.content.Context
import android.util.AttributeSet
import com.aigestudio.wheelpicker.WheelPicker

class WheelDayPicker(context: Context, attrs: AttributeSet?) : WheelPicker(context, attrs) {
    init {
        // Always 31 days here, whereas the library's day wheel follows the year and month it is
        // given.
        setData(1, 31)
    }

    fun setSelectedDay(day: Int) = setSelectedItemPosition(day - 1, false)
}
