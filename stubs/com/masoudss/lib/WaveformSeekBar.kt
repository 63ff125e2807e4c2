// Stand-in for the WaveformSeekBar library (com.masoudss.lib): draws a plain progress track, no waveform.
package com.masoudss.lib

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class WaveformSeekBar(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var sample: String? = null

    var progress = 0f
        set(value) {
            field = value
            invalidate()
        }
    var maxProgress = 100f
        set(value) {
            field = value
            invalidate()
        }

    /** Remembers the audio file; the track is drawn once one is set. */
    fun setSampleFrom(path: String) {
        sample = path
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (sample == null) return
        val top = height * 3 / 8f
        val bottom = height * 5 / 8f
        paint.color = Color.LTGRAY
        canvas.drawRect(0f, top, width.toFloat(), bottom, paint)
        paint.color = Color.parseColor("#3D7BFF")
        val played = if (maxProgress > 0) (progress / maxProgress).coerceIn(0f, 1f) else 0f
        canvas.drawRect(0f, top, width * played, bottom, paint)
    }
}
