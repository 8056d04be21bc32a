/*
 * Holds one immutable snapshot of alarm options, the next Fajr slot, permission flags, pending
 * times and history; AlarmStatus() with no arguments has every flag false, null pending times and
 * empty history.
 */
package com.prineren.fajralarm

data class AlarmStatus(
    val options: AlarmOptions = AlarmOptions(),
    val next: FajrSlot? = null,
    val dailyArmed: Boolean = false,
    val testAt: Long? = null,
    val exactAllowed: Boolean = false,
    val notificationsAllowed: Boolean = false,
    val fullScreenAllowed: Boolean = false,
    val nextLocationAt: Long? = null,
    val lastLocationAt: Long = 0L,
    val backgroundLocationAllowed: Boolean = false,
    val snoozeAt: Long? = null,
    val lastHeardAt: Long? = null,
    val history: List<AlarmRecord> = emptyList(),
)
