/*
 * Lets the user trim an audio clip by dragging a start handle, an end handle and a playback marker
 * over a track, and reports the chosen range as times. Each touch listener moves its child by
 * translationX, clamps it against the other handles and the container width, then calls
 * changeRange, which turns pixel offsets into times using duration. The caller sets duration
 * before the reported times mean anything. leftSpace and rightSpace are shared by the listeners,
 * the setters and dispatchDraw: they track how far each handle has moved in and size the shaded
 * areas. The three children must be in the inflated layout under their ids, since onFinishInflate
 * looks them up and every other method uses them.
 */
package com.lansadex.module_audio_converter

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.lansadex.lib_base.recycler.getDp
import kotlin.math.abs

class AudioClipContainer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    private lateinit var startView: View
    private lateinit var endView: View
    private lateinit var positionView: View

    /**
     * Pixel offsets, not times, of the start, end and marker, refreshed by changeRange;
     * setPosition and getRange read the cached startIndex.
     */
    private var startIndex = 0f
    private var endIndex = 0f
    private var positionIndex = 0f

    /**
     * Touch x inside each handle at ACTION_DOWN; because the handle then moves by each delta,
     * event.x minus this gives the movement since the previous event, not since the press.
     */
    private var startDownX = 0f
    private var endDownX = 0f
    private var positionDownX = 0f

    /**
     * Receives start, end and marker times in the unit of duration; onMove is true while dragging
     * or after a setter, and false on ACTION_UP.
     */
    private var onRangeChange: ((startIndex: Int, endIndex: Int, positionIndex: Int, onMove: Boolean) -> Unit)? = null

    fun setRangeChange(onChange: (startIndex: Int, endIndex: Int, positionIndex: Int, onMove: Boolean) -> Unit) {
        this.onRangeChange = onChange
    }

    private var duration = 0L

    fun setDuration(duration: Long) {
        this.duration = duration
    }

    /**
     * How far the start handle has moved right and the end handle left; they size the shadows, and
     * each one limits how far the opposite handle can go.
     */
    private var leftSpace = 0f
    private var rightSpace = 0f

    private val shadowPaint by lazy {
        Paint().apply {
            color = Color.parseColor("#803A3853")
            style = Paint.Style.FILL
        }
    }

    // 起始点 Views
    private val startTouch = View.OnTouchListener { v, event ->
        when (event.action) {

            MotionEvent.ACTION_DOWN -> {
                startDownX = event.x
            }

            MotionEvent.ACTION_MOVE -> {
                val dX = event.x - startDownX

                if (dX != 0f) {
                    // Keeps the start handle at or to the right of 0.
                    var startX =
                        if (v.translationX + dX < 0) 0f else v.translationX + dX

                    // Stops the start handle at the end handle's left edge: with width 1000, both
                    // handles 40 and rightSpace 100, startX is capped at 820.
                    if (startX + v.width > width - (endView.width + rightSpace))
                        startX = width - (endView.width + rightSpace + v.width)

                    // Pushes the marker along so it never sits left of the start handle.
                    if (positionView.translationX < startX) {
                        positionView.translationX = startX
                    }

                    v.translationX = startX

                    leftSpace = startX

                    changeRange(true)

                    invalidate()
                }
            }

            MotionEvent.ACTION_UP -> {
                changeRange(false)
            }

            else -> {}
        }
        // Returning true consumes every event, so the handle keeps receiving the MOVE and UP
        // events of its gesture.
        true
    }

    // 结束点 Views
    private val endTouch = View.OnTouchListener { v, event ->
        when (event.action) {

            MotionEvent.ACTION_DOWN -> {
                endDownX = event.x
            }

            MotionEvent.ACTION_MOVE -> {
                val dX = event.x - endDownX

                if (dX != 0f) {
                    // The end translation is zero or negative, measured leftwards from the
                    // handle's laid-out position.
                    var endX =
                        if (v.translationX + dX > 0) 0f else v.translationX + dX

                    // abs(endX - v.width) is the distance moved plus the handle width; with width
                    // 1000, handles 40 and leftSpace 200, the distance is capped at 720.
                    if (abs(endX - v.width) > width - (startView.width + leftSpace)) {
                        endX = -(width - (startView.width + leftSpace + v.width))
                    }

                    // The marker's right limit is the end offset less its own width; with width
                    // 1000, handles 40, a marker 4 wide and endX -100, the limit is 816.
                    if (positionView.translationX > width + endX - endView.width - positionView.width - startView.width) {
                        positionView.translationX =
                            width + endX - endView.width - positionView.width - startView.width
                    }

                    v.translationX = endX

                    rightSpace = abs(endX)

                    changeRange(true)

                    invalidate()
                }
            }

            MotionEvent.ACTION_UP -> {
                changeRange(false)
            }

            else -> {}
        }
        true
    }

    // 播放进度指示条
    private val positionTouch = View.OnTouchListener { v, event ->
        when (event.action) {

            MotionEvent.ACTION_DOWN -> {
                positionDownX = event.x
            }

            MotionEvent.ACTION_MOVE -> {
                val dX = event.x - positionDownX

                if (dX != 0f) {
                    var positionX =
                        if (v.translationX + dX < 0) 0f else v.translationX + dX

                    if (positionX < startView.translationX) {
                        positionX = startView.translationX
                    }

                    // Uses the same right limit as the end drag, so the marker stays between the
                    // handles.
                    if (positionX > width + endView.translationX - endView.width - v.width - startView.width) {
                        positionX =
                            width + endView.translationX - endView.width - v.width - startView.width
                    }

                    v.translationX = positionX

                    changeRange(true)

                    invalidate()
                }
            }

            MotionEvent.ACTION_UP -> {
                changeRange(false)
            }

            else -> {}
        }
        true
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        startView = findViewById(R.id.audio_start_view)
        endView = findViewById(R.id.audio_end_view)
        positionView = findViewById(R.id.audio_position_view)

        startView.setOnTouchListener(startTouch)
        endView.setOnTouchListener(endTouch)
        positionView.setOnTouchListener(positionTouch)
    }

    override fun dispatchDraw(canvas: Canvas) {
        val padding = 9F.getDp()

        // Shades from the padding to the middle of the start handle, drawn before
        // super.dispatchDraw so the children paint over it.
        canvas.drawRect(
            padding,
            0F,
            leftSpace + (startView.width / 2),
            70F.getDp(),
            shadowPaint
        )

        // Matching shade from the middle of the end handle to the right padding.
        canvas.drawRect(
            width - rightSpace - (endView.width / 2),
            0F,
            width - padding,
            70F.getDp(),
            shadowPaint
        )

        super.dispatchDraw(canvas)
    }

    // Converts the handle offsets into times, scaled by the width left between the two handles
    private fun changeRange(onMove: Boolean) {
        // With width 1000 and both handles 40 wide, realWidth is 920, and a start translation of
        // 230 over a 60000 duration gives 15000.
        val realWidth = width - startView.width - endView.width

        startIndex = startView.translationX

        // Right end as an offset on the same axis as startIndex; at endView.translationX 0 it
        // equals realWidth.
        endIndex = width + endView.translationX - endView.width - startView.width

        positionIndex = positionView.translationX

        onRangeChange?.invoke(
            (duration * startIndex / realWidth).toInt(),
            (duration * endIndex / realWidth).toInt(),
            (duration * positionIndex / realWidth).toInt(),
            onMove
        )
    }

    fun setPosition(position: Long) {
        val realWidth = width - startView.width - endView.width

        // position is taken as time from the clip start, so the result is startIndex plus its
        // pixel length: with realWidth 920, duration 60000, startIndex 230 and position 6000, the
        // marker goes to 322.
        val range = realWidth * (position + duration * startIndex / realWidth ) / duration

        positionView.translationX = range
        invalidate()
    }

    fun getRange(): Pair<Long, Long> {
        val realWidth = width - startView.width - endView.width

        // The end is read again from the handle, while startIndex is the value last cached by
        // changeRange.
        endIndex = width + endView.translationX - endView.width - startView.width

        return Pair(
            (duration * startIndex / realWidth).toLong(),
            (duration * endIndex / realWidth).toLong()
        )
    }

    fun setEndPosition(tXDuration: Long) {
        val realWidth = width - startView.width - endView.width

        // Maps a time to a negative end translation, so with realWidth 920 the full duration gives
        // 0 and half gives -460.
        val range = (realWidth.toFloat() * tXDuration / duration) - width + endView.width + startView.width

        endView.translationX = range
        // Keeps the right shadow and the start drag limit in line with the new end.
        rightSpace = abs(range)
        changeRange(true)

        invalidate()
    }

    fun setStartPosition(tXDuration: Long) {
        val realWidth = width - startView.width - endView.width

        // Inverse of the mapping in changeRange: 30000 of 60000 with realWidth 920 gives 460.
        val range = realWidth.toFloat() * tXDuration / duration

        startView.translationX = range
        leftSpace = range
        changeRange(true)

        invalidate()
    }

    fun setPositionView(flag: Boolean) {
        // true snaps the marker to the start handle, and false snaps it to the offset that
        // changeRange uses as endIndex.
        val range =
            if (flag) startView.translationX
            else
                (width + endView.translationX) - endView.width - startView.width

        positionView.translationX = range

        changeRange(true)

        invalidate()
    }
}
