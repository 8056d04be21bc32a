package com.prineren.fajralarm

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.util.Log
import kotlin.math.roundToInt

/**
 * Raises the alarm stream for the playback that owns it and restores the
 * previous level when that playback releases it. The level before and the
 * level applied are stored so that a later change is not overwritten.
 */
class AlarmStreamVolume(context: Context) {
    private var owner: Any? = null
    private val manager = context.getSystemService(AudioManager::class.java)
    private val prefs = context.createDeviceProtectedStorageContext()
        .getSharedPreferences("fajr_alarm_stream", Context.MODE_PRIVATE)

    @SuppressLint("ApplySharedPref")
    fun acquire(playback: Any, targetPercent: Int) {
        // A repeat acquire by the current owner keeps the stored level untouched.
        if (owner === playback) return
        // Restores any level left raised by an earlier owner or a killed process before storing a
        // new one.
        recoverPreviousLevel()
        owner = playback
        if (targetPercent <= 0 || manager.isVolumeFixed) return
        val max = manager.getStreamMaxVolume(STREAM)
        val floor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            manager.getStreamMinVolume(STREAM)
        } else 0
        // Example: 80 percent of a maximum of 7 gives 5.6, rounded to 6, never below 1 or the
        // device minimum.
        val target = (targetPercent.coerceAtMost(100) * max / 100f).roundToInt()
            .coerceIn(floor.coerceAtLeast(1).coerceAtMost(max), max)
        val original = manager.getStreamVolume(STREAM)
        if (original == target) return
        // The volume is changed only after both levels are durably stored, so a crash can still
        // restore them.
        if (!prefs.edit().putInt("before", original)
                .putInt("applied", target).commit()) return
        runCatching { manager.setStreamVolume(STREAM, target, 0) }
            .onFailure { Log.w("FajrAlarm", "Alarm volume is controlled by the device", it) }
    }

    fun release(playback: Any) {
        // A release from a playback that never became owner is ignored.
        if (owner !== playback) return
        owner = null
        recoverPreviousLevel()
    }

    @SuppressLint("ApplySharedPref")
    fun recoverPreviousLevel() {
        val applied = prefs.getInt("applied", -1)
        if (applied < 0) return
        val before = prefs.getInt("before", -1)
        // If another change happened since the write, it now owns that value.
        if (before >= 0 && manager.getStreamVolume(STREAM) == applied) {
            runCatching { manager.setStreamVolume(STREAM, before, 0) }
                .onFailure { Log.w("FajrAlarm", "Device did not restore the previous alarm volume", it) }
        }
        // Cleared even when nothing was restored, so a later recovery does nothing.
        prefs.edit().clear().commit()
    }

    private companion object {
        const val STREAM = AudioManager.STREAM_ALARM
    }
}
