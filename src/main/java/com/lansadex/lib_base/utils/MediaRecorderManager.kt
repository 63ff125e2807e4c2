/*
 * Drives one MediaRecorder through setup, start and stop and keeps a small state whose changes go
 * to a callback. While recording, a main-looper ticker posts the elapsed time once a second. reset
 * keeps the recorder object for a new setup, while release drops it.
 */
package com.lansadex.lib_base.utils

import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/** Records the microphone as AAC (ADTS) into a file; callbacks run on the main thread. */
class MediaRecorderManager {
    /**
     * READY after setup, RECORDING after start, NOT_READY otherwise; only setup, start and stop
     * notify the callback, while reset and release set the state silently.
     */
    enum class RecordingState { READY, RECORDING, NOT_READY }

    /** True from setup until reset or release. */
    var isHasRes = false
    private var recorder: MediaRecorder? = null
    private var state = RecordingState.NOT_READY
    private var startTime = 0L
    private val handler = Handler(Looper.getMainLooper())
    private var timeCallback: (Long) -> Unit = {}
    private var stateCallback: (RecordingState) -> Unit = {}

    private val ticker = object : Runnable {
        override fun run() {
            // Elapsed milliseconds since start; the first post runs right after start, so it
            // reports about 0.
            timeCallback(SystemClock.elapsedRealtime() - startTime)
            handler.postDelayed(this, 1000)
        }
    }

    fun setup(path: String) {
        // The recorder object is reused, and after a stop or reset it must be configured again as
        // if new, so every setting is applied again before prepare.
        recorder = (recorder ?: MediaRecorder()).apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(path)
            prepare()
        }
        isHasRes = true
        changeState(RecordingState.READY)
    }

    fun start() {
        val current = recorder ?: return
        current.start()
        startTime = SystemClock.elapsedRealtime()
        changeState(RecordingState.RECORDING)
        handler.post(ticker)
    }

    /** Ends a running recording; does nothing when idle. */
    fun stop() {
        if (state != RecordingState.RECORDING) return
        handler.removeCallbacks(ticker)
        // MediaRecorder.stop throws when no valid audio was captured, e.g. when stopping right
        // after start; runCatching swallows that, and the state still changes.
        runCatching { recorder?.stop() }
        changeState(RecordingState.NOT_READY)
    }

    fun reset() {
        handler.removeCallbacks(ticker)
        recorder?.reset()
        isHasRes = false
        state = RecordingState.NOT_READY
    }

    fun release() {
        handler.removeCallbacks(ticker)
        recorder?.release()
        recorder = null
        isHasRes = false
        state = RecordingState.NOT_READY
    }

    fun setRecordingTimeCallback(callback: (Long) -> Unit) {
        timeCallback = callback
    }

    fun setRecordingStateCallback(callback: (RecordingState) -> Unit) {
        stateCallback = callback
    }

    private fun changeState(newState: RecordingState) {
        state = newState
        stateCallback(newState)
    }
}
