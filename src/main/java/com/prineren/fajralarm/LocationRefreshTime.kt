package com.prineren.fajralarm

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

enum class LocationRefreshTime(val label: String, val time: LocalTime?) {
    MIDNIGHT("12 ص · منتصف الليل", LocalTime.MIDNIGHT),
    NOON("12 م · الظهر", LocalTime.NOON),
    OFF("متوقف", null);

    fun on(day: LocalDate, zone: ZoneId): Instant? = time?.let {
        day.atTime(it).atZone(zone).toInstant()
    }

    /**
     * OFF has no time, so it never yields an instant; otherwise, at noon with lastDay null,
     * MIDNIGHT returns tomorrow's midnight while NOON returns tomorrow's noon.
     */
    fun next(now: Instant, zone: ZoneId, lastDay: LocalDate?): Instant? {
        val today = now.atZone(zone).toLocalDate()
        val current = on(today, zone) ?: return null
        // Today's slot is used only if it is still ahead and no refresh ran today.
        if (current > now && today != lastDay) return current
        return on(today.plusDays(1), zone)
    }
}
