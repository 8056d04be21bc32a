/*
 * Holds one alarm ring's settings, which RingService reads to pick voice, vibration and volume.
 */
package com.prineren.fajralarm

data class RingSession(
    val id: String,
    val kind: AlarmKind,
    val startedAt: Long,
    val voice: AlarmVoice,
    val stopMode: StopMode,
    val vibrate: Boolean,
    val scheduledAt: Long = startedAt,
    val volume: AlarmVolume = AlarmVolume(),
    val snoozeMinutes: Int = 0,
    val snoozesRemaining: Int = 0
)
