package com.prineren.fajralarm

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/** Alarm playback: the alarm stream, so it sounds when media is muted. */
val alarmAudio: AudioAttributes = AudioAttributes.Builder()
    .setUsage(AudioAttributes.USAGE_ALARM)
    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
    .build()

/**
 * Raises a player's volume along [AlarmVolume.gainAt], starting [elapsedMs] into the ramp and
 * scaled by [gain]. It owns the player from then on and releases it.
 */
class PlaybackRamp(
    private val player: MediaPlayer,
    private val volume: AlarmVolume,
    elapsedMs: Long = 0L,
    private var gain: Float = 1f,
) {
    // The main looper, so every volume step runs on the main thread.
    private val handler = Handler(Looper.getMainLooper())
    private var elapsedBefore = elapsedMs
    private var resumedAt: Long? = null
    private val step = object : Runnable {
        override fun run() {
            val elapsed = elapsed()
            val level = volume.gainAt(elapsed) * gain
            player.setVolume(level, level)
            // Stops stepping once durationMs is reached; the last level stays set.
            if (elapsed < volume.durationMs) handler.postDelayed(this, STEP_MS)
        }
    }

    init {
        // Sets the starting level at once, before the first 250 ms step.
        resume()
    }

    /** Scales the ramp, for ducking, and resumes it after [pause]. */
    fun applyGain(gain: Float) {
        this.gain = gain
        // Also restarts a paused ramp.
        resume()
    }

    fun pause() {
        // Elapsed time must be banked before resumedAt is cleared; in the other order the running
        // stretch would be lost.
        elapsedBefore = elapsed()
        resumedAt = null
        handler.removeCallbacks(step)
    }

    fun release() {
        pause()
        player.release()
    }

    private fun resume() {
        // Keeps an existing start, so resuming a running ramp does not reset its elapsed time.
        if (resumedAt == null) resumedAt = SystemClock.elapsedRealtime()
        // Removing the pending step first keeps a single step chain running.
        handler.removeCallbacks(step)
        step.run()
    }

    private fun elapsed(): Long =
        elapsedBefore + (resumedAt?.let { SystemClock.elapsedRealtime() - it } ?: 0L)

    private companion object {
        const val STEP_MS = 250L
    }
}
