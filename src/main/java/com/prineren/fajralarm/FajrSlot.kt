package com.prineren.fajralarm

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** A resolved Fajr prayer for one day, plus the offset-adjusted alarm moment. */
data class FajrSlot(
    val day: LocalDate,
    val fajrAt: Instant,
    val alarmAt: Instant,
    val zone: ZoneId,
    /** Which mosque calendar supplied this time, or null when computed locally. */
    val calendarName: String? = null,
)
