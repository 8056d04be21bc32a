package com.prineren.fajralarm

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId

/** Every setting a person edits; the defaults are what [AlarmStore.options] falls back to. */
data class AlarmOptions(
    val enabled: Boolean = false,
    val place: Place? = null,
    val method: FajrMethod = FajrMethod.UMM_AL_QURA,
    val offsetMinutes: Int = 0,
    val voice: AlarmVoice = AlarmVoice.MAKKAH,
    val stopMode: StopMode = StopMode.MATH,
    val vibrate: Boolean = true,
    val refreshTime: LocationRefreshTime = LocationRefreshTime.MIDNIGHT,
    val volume: AlarmVolume = AlarmVolume(),
    val dayOffsets: Map<DayOfWeek, Int> = emptyMap(),
    val skippedDay: LocalDate? = null,
    val snoozeMinutes: Int = 0,
    val snoozeLimit: Int = 1,
    val calendar: MosqueCalendar? = null,
)

/** A place to compute Fajr for; a null [zoneId] follows the device's zone. */
data class Place(
    val label: String,
    val latitude: Double,
    val longitude: Double,
    val zoneId: String? = null,
) {
    init {
        // An invalid label or coordinate throws IllegalArgumentException when the place is built.
        require(label.isNotBlank() && latitude in -90.0..90.0 && longitude in -180.0..180.0)
        // ZoneId.of throws for an unknown id, so a bad zoneId fails here and not later in [zone].
        zoneId?.let(ZoneId::of)
    }

    fun zone(deviceZone: ZoneId): ZoneId = zoneId?.let(ZoneId::of) ?: deviceZone

    companion object {
        /**
         * No zoneId, so a device place follows the device's zone.
         */
        fun device(latitude: Double, longitude: Double) = Place("موقع الجهاز", latitude, longitude)
    }
}

/** One alarm in history; a record closed without [playedAt] was missed. */
data class AlarmRecord(
    val id: String,
    val kind: AlarmKind,
    val scheduledAt: Long,
    val playedAt: Long? = null,
    val stoppedAt: Long? = null,
    val snoozeTo: Long? = null,
)

/** An alarm handed to AlarmManager and waiting for its broadcast. */
data class PendingAlarm(
    val id: String,
    val kind: AlarmKind,
    val atMillis: Long,
    val day: LocalDate? = null,
    val snoozeMinutes: Int = 0,
    val snoozesRemaining: Int = 0,
)
