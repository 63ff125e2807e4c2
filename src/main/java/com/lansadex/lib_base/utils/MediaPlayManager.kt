/*
 * Wraps one reusable MediaPlayer: setup loads a path and prepares it asynchronously, and
 * playOrPause, seekTo and stop act only once the prepared callback has set the prepared flag. A
 * main-looper Runnable posts the position while playing, and the class is also a SeekBar listener,
 * so dragging the bar seeks. The three listener setters replace plain function fields that are
 * read at callback time.
 */
package com.lansadex.lib_base.utils

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.widget.SeekBar

/** One MediaPlayer; while playing it reports the position every 100 ms on the main thread. */
class MediaPlayManager : SeekBar.OnSeekBarChangeListener {
    private var player: MediaPlayer? = null
    private var prepared = false
    private val handler = Handler(Looper.getMainLooper())
    private var onPrepared: (Long) -> Unit = {}
    private var onTimeUpdate: (Long) -> Unit = {}
    private var onCompletion: () -> Unit = {}

    /** Milliseconds, 0 until prepared. */
    var duration = 0L
        private set

    private val ticker = object : Runnable {
        override fun run() {
            // Stops rescheduling itself once playback is paused or finished, or the player is
            // gone.
            val current = player?.takeIf { prepared && it.isPlaying } ?: return
            onTimeUpdate(current.currentPosition.toLong())
            handler.postDelayed(this, 100)
        }
    }

    fun setup(path: String) {
        handler.removeCallbacks(ticker)
        prepared = false
        duration = 0L
        // An existing player is reset to idle so that a new data source can be set; otherwise a
        // new one is created.
        val current = player?.apply { reset() } ?: MediaPlayer().also { player = it }
        current.setOnPreparedListener {
            prepared = true
            duration = it.duration.toLong()
            onPrepared(duration)
        }
        current.setOnCompletionListener {
            handler.removeCallbacks(ticker)
            onCompletion()
        }
        // A bad path or a player in the wrong state is swallowed here, and prepared stays false,
        // so the other methods do nothing.
        runCatching {
            current.setDataSource(path)
            current.prepareAsync()
        }
    }

    fun playOrPause() {
        val current = player?.takeIf { prepared } ?: return
        // Removing first keeps two tickers from running after a quick pause and play.
        handler.removeCallbacks(ticker)
        if (current.isPlaying) {
            current.pause()
        } else {
            current.start()
            handler.post(ticker)
        }
    }

    fun seekTo(position: Int) {
        if (prepared) player?.seekTo(position)
    }

    fun stop() {
        handler.removeCallbacks(ticker)
        player?.takeIf { prepared && it.isPlaying }?.pause()
    }

    fun release() {
        handler.removeCallbacks(ticker)
        player?.release()
        player = null
        prepared = false
    }

    fun setOnPreparedListener(listener: (Long) -> Unit) {
        onPrepared = listener
    }

    fun setOnTimeUpdateListener(listener: (Long) -> Unit) {
        onTimeUpdate = listener
    }

    fun setOnCompletionListener(listener: () -> Unit) {
        onCompletion = listener
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Only user drags seek, so progress set from code does not loop back; the bar's max must
        // be in milliseconds to match seekTo.
        if (fromUser) seekTo(progress)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
