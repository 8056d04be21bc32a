/*
 * Shared display helpers and constants: the preset city list, Arabic date and 12-hour time
 * formatting, snooze limits, and Arabic wording for minutes.
 */
package com.prineren.fajralarm

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Preset Saudi cities. */
val saudiCities: List<Place> = listOf(
    Place("الرياض", 24.71, 46.68, "Asia/Riyadh"),
    Place("مكة", 21.39, 39.86, "Asia/Riyadh"),
    Place("المدينة", 24.47, 39.61, "Asia/Riyadh"),
    Place("جدة", 21.54, 39.17, "Asia/Riyadh"),
    Place("الدمام", 26.42, 50.09, "Asia/Riyadh"),
    Place("الطائف", 21.27, 40.42, "Asia/Riyadh"),
    Place("بريدة", 26.36, 43.98, "Asia/Riyadh"),
    Place("أبها", 18.22, 42.5, "Asia/Riyadh"),
    Place("تبوك", 28.4, 36.57, "Asia/Riyadh"),
    Place("حائل", 27.52, 41.69, "Asia/Riyadh"),
    Place("سكاكا", 29.97, 40.21, "Asia/Riyadh"),
    Place("جازان", 16.89, 42.56, "Asia/Riyadh"),
)

internal val arabic: Locale = Locale.forLanguageTag("ar")
private val dateFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("EEEE، d MMMM", arabic)

fun formatDate(date: LocalDate): String = date.format(dateFormat)

/**
 * Builds the 12-hour form by hand, and the hour is not zero-padded. For example, 00:05 becomes
 * 12:05 with the morning marker, and 13:07 becomes 1:07 with the evening marker.
 */
fun formatTime(at: Instant, zone: ZoneId): String {
    val time = at.atZone(zone)
    val hour = time.hour % 12
    val displayHour = if (hour == 0) 12 else hour
    // Arabic AM/PM markers.
    val period = if (time.hour < 12) "ص" else "م"
    val minutes = time.minute.toString().padStart(2, '0')
    return "$displayHour:$minutes $period"
}

const val MAX_SNOOZES = 5

const val MAX_SNOOZE_MINUTES = 30

/** Arabic wording for a number of minutes: دقيقة واحدة، دقيقتان، 5 دقائق، 15 دقيقة. */
fun snoozeDurationLabel(minutes: Int): String = when {
    minutes == 1 -> "دقيقة واحدة"
    minutes == 2 -> "دقيقتان"
    // Values from 3 through 10 use the plural noun, while 11 and above use the singular, following
    // Arabic number agreement; zero or negative values also fall through to the last branch.
    minutes in 3..10 -> "$minutes دقائق"
    else -> "$minutes دقيقة"
}
