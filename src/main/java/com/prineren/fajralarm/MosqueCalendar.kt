/*
 * Holds a mosque's Fajr time for each date and turns one date into an Instant in the calendar's
 * zone. parse builds it from CSV text. Each non-blank line is split on commas, Arabic commas or
 * semicolons, stripped of quotes, normalized to ASCII digits and read as an ISO date and an HH:mm
 * time. Bad input throws IllegalArgumentException with a user-facing message.
 */
package com.prineren.fajralarm

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * Exact per-day prayer times from a local mosque calendar.
 */
data class MosqueCalendar(
    val name: String,
    val zone: ZoneId,
    val times: Map<LocalDate, LocalTime>,
) {
    fun fajr(date: LocalDate): Instant? {
        val time = times[date] ?: return null
        val local: LocalDateTime = date.atTime(time)
        // A time that falls in a daylight-saving gap has no valid offset.
        val offset: ZoneOffset = zone.rules.getValidOffsets(local).firstOrNull() ?: return null
        // During an autumn overlap the first listed offset, the one in force before the
        // transition, is used.
        return local.toInstant(offset)
    }

    companion object {
        const val MAX_DAYS = 732
        /**
         * This limit is checked against the character count of the text.
         */
        const val MAX_BYTES = 65_536
        /**
         * Hours up to 29 pass this pattern. LocalTime.parse then rejects a value such as 25:00
         * inside runCatching, so it is reported as a bad line.
         */
        private val timeFormat = Regex("[0-2][0-9]:[0-5][0-9]")

        fun parse(name: String, zone: ZoneId, csv: String): MosqueCalendar {
            require(csv.length <= MAX_BYTES) { "ملف التقويم كبير. الحد 64 كيلوبايت." }
            val result = sortedMapOf<LocalDate, LocalTime>()
            // The BOM is removed so that the first field can match the header. index counts blank
            // lines too, so the reported line number is index + 1.
            csv.removePrefix("\uFEFF").lineSequence().forEachIndexed { index, raw ->
                if (raw.isBlank()) return@forEachIndexed
                val fields = raw.split(',', '،', ';').map { it.trim().removeSurrounding("\"") }
                // A header is skipped only before the first stored row; the same header after data
                // fails as a bad line.
                if (result.isEmpty()) {
                    val header = fields.map(String::lowercase)
                    if (header == listOf("date", "fajr") || header == listOf("التاريخ", "الفجر")) {
                        return@forEachIndexed
                    }
                }
                val parsed = runCatching {
                    require(fields.size == 2)
                    val date = LocalDate.parse(fields[0].asciiDigits())
                    val time = fields[1].asciiDigits().also { require(timeFormat.matches(it)) }
                    date to LocalTime.parse(time)
                }
                // The parse cause is not passed on; the message names only the line.
                val row = parsed.getOrElse {
                    throw IllegalArgumentException("السطر ${index + 1} يحتاج تاريخًا ووقت فجر بصيغة YYYY-MM-DD,HH:mm.")
                }
                // putIfAbsent returns the earlier time for a repeated date, which rejects the
                // whole file.
                require(result.putIfAbsent(row.first, row.second) == null) {
                    "تكرّر تاريخ ${row.first} في التقويم."
                }
                // Checked after each row, so the 733rd distinct date fails at once.
                require(result.size <= MAX_DAYS) { "يمكن استيراد جدول حتى 732 يومًا." }
            }
            require(result.isNotEmpty()) { "الملف لا يحتوي على مواعيد للفجر." }
            return MosqueCalendar(name.trim().take(80).ifBlank { "تقويم المسجد" }, zone, result)
        }

        /**
         * Any Unicode decimal digit maps to its ASCII form and other characters are kept, so
         * "٠٤:٣٠" becomes "04:30".
         */
        private fun String.asciiDigits(): String = map { it.digitToIntOrNull()?.digitToChar() ?: it }
            .joinToString("")
    }
}
