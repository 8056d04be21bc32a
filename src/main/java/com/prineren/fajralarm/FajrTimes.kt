package com.prineren.fajralarm

import com.batoulapps.adhan.Coordinates
import com.batoulapps.adhan.HighLatitudeRule
import com.batoulapps.adhan.PrayerTimes
import com.batoulapps.adhan.data.DateComponents
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.abs

/**
 * Resolves Fajr times. [FajrSlot.fajrAt] is always the prayer time itself; the
 * offset only shifts [FajrSlot.alarmAt].
 */
object FajrTimes {

    /** Bound, in minutes, on the alarm offset either side of Fajr. */
    const val MAX_OFFSET = 60

    /**
     * Fajr for a single calendar [day], or null when none can be determined
     * (calculation failure, or the day is deliberately skipped).
     */
    fun on(
        options: AlarmOptions,
        day: LocalDate,
        deviceZone: ZoneId = ZoneId.systemDefault(),
    ): FajrSlot? {
        // The skipped day yields no slot even when a calendar entry exists for it.
        if (day == options.skippedDay) return null

        // The offset is resolved first so day-of-week offsets apply uniformly to
        // both the calendar and the calculated path below.
        val offset = (options.dayOffsets[day.dayOfWeek] ?: options.offsetMinutes)
            .coerceIn(-MAX_OFFSET, MAX_OFFSET)

        // A mosque calendar entry wins over the formula.
        options.calendar?.let { cal ->
            cal.fajr(day)?.let { fajr ->
                return FajrSlot(
                    day = day,
                    fajrAt = fajr,
                    alarmAt = fajr.plusSeconds(offset * 60L),
                    zone = cal.zone,
                    calendarName = cal.name,
                )
            }
        }

        val place = options.place ?: return null
        val zone = place.zone(deviceZone)
        val coordinates = Coordinates(place.latitude, place.longitude)
        val parameters = options.method.method.parameters
        // From 48° latitude on, use the twilight-angle high-latitude rule.
        if (abs(place.latitude) >= 48.0) {
            // This mutates the parameters object taken from the method; whether the change
            // persists across calls depends on the library returning a fresh copy.
            parameters.highLatitudeRule = HighLatitudeRule.TWILIGHT_ANGLE
        }

        // When Fajr can't be computed, fall back to a neighbouring day, and accept
        // only a result whose sunrise falls on [day].
        for (delta in listOf(0L, -1L, 1L)) {
            val date = day.plusDays(delta)
            val times = runCatching {
                PrayerTimes(coordinates, DateComponents(date.year, date.monthValue, date.dayOfMonth), parameters)
            }.getOrNull() ?: continue

            val sunrise = times.sunrise?.toInstant() ?: continue
            // Truncating to whole minutes makes the alarm land exactly on the displayed minute,
            // e.g. 04:37:48 becomes 04:37:00.
            val displayFajr = times.fajr?.toInstant()?.truncatedTo(ChronoUnit.MINUTES) ?: continue
            val minutesBeforeSunrise = Duration.between(displayFajr, sunrise).toMinutes()

            // Accept only when sunrise is on [day] and Fajr precedes it by 1 to 720 minutes.
            val sunriseOnDay = sunrise.atZone(zone).toLocalDate() == day
            // The 1 to 720 window rejects degenerate results, such as Fajr equal to or after
            // sunrise, or more than twelve hours before it.
            if (sunriseOnDay && minutesBeforeSunrise in 1L..720L) {
                // A negative offset rings early: -10 gives 04:27 for a 04:37 Fajr.
                val alarmAt = displayFajr.plusSeconds(offset * 60L)
                return FajrSlot(day, displayFajr, alarmAt, zone)
            }
        }
        return null
    }

    /**
     * The soonest resolvable Fajr alarm strictly after [now], considering a short
     * look-back and the mosque calendar. [lastHandledDay] is excluded. Null if
     * nothing can be resolved.
     */
    fun next(
        options: AlarmOptions,
        now: Instant,
        lastHandledDay: LocalDate? = null,
        deviceZone: ZoneId = ZoneId.systemDefault(),
    ): FajrSlot? {
        if (options.place == null && options.calendar == null) return null
        // The place zone takes priority; the calendar zone applies only when no place is set, so
        // the non-null assertion holds after the check above.
        val zone = options.place?.zone(deviceZone)
            ?: options.calendar!!.zone
        val today = now.atZone(zone).toLocalDate()
        // Calendar days are taken from the day before the calendar's own current date.
        val calendarToday = options.calendar?.let { now.atZone(it.zone).toLocalDate() }
            ?.minusDays(1)
        // Up to five of the calendar's own days, also beyond today-1..+3.
        val calendarDays = options.calendar?.times?.keys?.asSequence()
            ?.filter { calendarToday == null || it >= calendarToday }
            ?.sorted()
            ?.take(5)
            ?: emptySequence()
        // Distinct removes days present in both sources, so each day is resolved only once.
        return sequence {
            // Days -1..+3 around today, then the calendar's days.
            yieldAll((-1L..3L).asSequence().map { today.plusDays(it) })
            yieldAll(calendarDays)
        }
            .distinct()
            .filter { it != lastHandledDay }
            .mapNotNull { day -> on(options, day, deviceZone) }
            .filter { it.alarmAt > now }
            .minByOrNull { it.alarmAt }
    }
}
