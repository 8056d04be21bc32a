/*
 * Keeps alarm settings, per-kind pending alarms, the ringing session, alarm history and a QR
 * pairing in one device-protected preferences file. options() reads settings back, clamping
 * numbers and falling back to defaults when values are missing or malformed, and writeOptions
 * saves them in one commit. Pending alarms are keyed by suffixing the AlarmKind name. consume()
 * turns a due pending alarm into a history record and, optionally, a new ring session in a single
 * commit, and end() later closes that session. Test pending alarms and ring sessions are tied to
 * the boot count read at construction, so after a reboot they read as absent.
 */
package com.prineren.fajralarm

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.security.SecureRandom
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlin.math.round

/** Durable alarm settings and state. */
internal class AlarmStore(context: Context) {
    /** Device-protected storage is readable before the user unlocks their phone. */
    private val prefs = context.createDeviceProtectedStorageContext()
        .getSharedPreferences("fajr_schedule", Context.MODE_PRIVATE)
    /**
     * Read once per instance, with 0 when the setting is missing. pending() and ring() compare it
     * with the boot value stored alongside an entry, so entries written under an earlier boot are
     * ignored.
     */
    private val boot = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, 0)

    fun options(): AlarmOptions {
        // Coordinates are stored as hundredths of a degree, so a latitude of 21.4225 is saved as
        // 2142 and read back as 21.42. Any exception while building Place leaves place null
        // instead of failing the whole read.
        val place = prefs.getString("placeLabel", null)?.let {
            runCatching {
                Place(
                    label = it,
                    latitude = prefs.getInt("lat100", 0) / 100.0,
                    longitude = prefs.getInt("lon100", 0) / 100.0,
                    zoneId = prefs.getString("zone", null),
                )
            }.getOrNull()
        }
        // The raw mode is read here. The QR fallback is applied when AlarmOptions is built below.
        val mode = prefs.getString("mode", null).valueOr(StopMode.MATH)
        val calendar = prefs.getString("calendarDates", null)?.let {
            runCatching {
                // Any exception from the zone lookup or the CSV parse leaves calendar null, which
                // keeps the other settings usable.
                MosqueCalendar.parse(
                    name = prefs.getString("calendarName", "تقويم المسجد") ?: "",
                    zone = ZoneId.of(prefs.getString("calendarZone", "") ?: ""),
                    csv = it,
                )
            }.getOrNull()
        }
        // Offsets are clamped to the allowed range. A snooze interval outside
        // 1..MAX_SNOOZE_MINUTES becomes 0 instead of being clamped, while snoozeLimit is clamped
        // to at least 1.
        return AlarmOptions(
            enabled = prefs.getBoolean("enabled", false),
            place = place,
            method = prefs.getString("method", null).valueOr(FajrMethod.UMM_AL_QURA),
            offsetMinutes = prefs.getInt("offset", 0).coerceIn(-FajrTimes.MAX_OFFSET, FajrTimes.MAX_OFFSET),
            voice = prefs.getString("voice", null).valueOr(AlarmVoice.MAKKAH),
            // QR stopping needs a stored pairing; without one, fall back to math.
            stopMode = if (mode == StopMode.QR && qrSetup() == null) StopMode.MATH else mode,
            vibrate = prefs.getBoolean("vibrate", true),
            refreshTime = prefs.getString("refreshTime", null)
                .valueOr(LocationRefreshTime.MIDNIGHT),
            volume = prefs.readVolume(""),
            dayOffsets = DayOfWeek.entries.mapNotNull { day ->
                "offset${day.name}".takeIf(prefs::contains)?.let {
                    // Only days with a stored key enter the map. A day with no key has no
                    // override, which differs from an explicit 0.
                    day to prefs.getInt(it, 0).coerceIn(-FajrTimes.MAX_OFFSET, FajrTimes.MAX_OFFSET)
                }
            }.toMap(),
            skippedDay = prefs.getString("skipDay", null)
                ?.let { runCatching { LocalDate.parse(it) }.getOrNull() },
            snoozeMinutes = prefs.getInt("snoozeMinutes", 0).takeIf { it in 1..MAX_SNOOZE_MINUTES } ?: 0,
            snoozeLimit = prefs.getInt("snoozeLimit", 1).coerceIn(1, MAX_SNOOZES),
            calendar = calendar,
        )
    }

    /** Persist all editable settings in one write. */
    fun writeOptions(options: AlarmOptions): Boolean {
        // commit() writes synchronously and returns whether it succeeded. Passing null to
        // putString removes the key, so clearing the place or calendar makes options() read them
        // back as null. Calendar entries are written one per line as key,value, the text options()
        // later hands to MosqueCalendar.parse.
        return prefs.edit()
            .putBoolean("enabled", options.enabled)
            .putString("placeLabel", options.place?.label)
            .putInt("lat100", round((options.place?.latitude ?: 0.0) * 100).toInt())
            .putInt("lon100", round((options.place?.longitude ?: 0.0) * 100).toInt())
            .putString("zone", options.place?.zoneId)
            .putString("method", options.method.name)
            .putInt("offset", options.offsetMinutes)
            .putString("voice", options.voice.name)
            .putString("mode", options.stopMode.name)
            .putBoolean("vibrate", options.vibrate)
            .putString("refreshTime", options.refreshTime.name)
            .putString("skipDay", options.skippedDay?.toString())
            .putInt("snoozeMinutes", options.snoozeMinutes)
            .putInt("snoozeLimit", options.snoozeLimit)
            .putString("calendarName", options.calendar?.name)
            .putString("calendarZone", options.calendar?.zone?.id)
            .putString(
                "calendarDates",
                options.calendar?.times?.entries?.joinToString("\n") { "${it.key},${it.value}" },
            )
            .putVolume("", options.volume)
            .apply {
                // Days without an override have their key removed rather than set to 0. options()
                // tests presence with contains, so a stale key would otherwise keep acting as an
                // override.
                DayOfWeek.entries.forEach { day ->
                    options.dayOffsets[day]?.let { putInt("offset${day.name}", it) } ?: remove("offset${day.name}")
                }
            }
            .commit()
    }

    /**
     * An entry is reported only when an id and a positive time are both stored. A day string that
     * cannot be parsed gives a null day instead of dropping the alarm.
     */
    fun pending(kind: AlarmKind): PendingAlarm? {
        val kindName = kind.name
        // Test alarms intentionally die at reboot. Prayer alarms must survive it.
        if (kind == AlarmKind.TEST && prefs.getInt("boot$kindName", -1) != boot) return null
        val id = prefs.getString("id$kindName", null) ?: return null
        val at = prefs.getLong("at$kindName", 0)
        if (at <= 0) return null
        val day = prefs.getString("day$kindName", null)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        return PendingAlarm(
            id = id,
            kind = kind,
            atMillis = at,
            day = day,
            snoozeMinutes = prefs.getInt("snoozeMinutes$kindName", 0).coerceIn(0, MAX_SNOOZE_MINUTES),
            snoozesRemaining = prefs.getInt("snoozesRemaining$kindName", 0).coerceIn(0, 4),
        )
    }

    /**
     * Returns the result of the synchronous commit.
     */
    fun writePending(alarm: PendingAlarm) = prefs.edit().putPending(alarm).commit()

    fun clearPending(kind: AlarmKind) {
        // Writes nothing when no id is stored for this kind.
        if (prefs.contains("id${kind.name}")) prefs.edit().removePending(kind).commit()
    }

    /**
     * A session from an earlier boot reads as null, but its keys stay in place until a later
     * consume() or end() overwrites or removes them.
     */
    fun ring(): RingSession? {
        val id = prefs.getString("ringId", null) ?: return null
        if (prefs.getInt("ringBoot", -1) != boot) return null
        val kind = prefs.getString("ringKind", null).valueOr(AlarmKind.DAILY)
        val snoozeMinutes = prefs.getInt("ringSnooze", 0).coerceIn(0, MAX_SNOOZE_MINUTES)
        // Without a stored count, only a daily alarm with a snooze interval gets one snooze.
        val defaultSnoozes = if (kind == AlarmKind.DAILY && snoozeMinutes > 0) 1 else 0
        // When ringScheduled is missing, scheduledAt falls back to ringAt, the start time.
        return RingSession(
            id = id,
            kind = kind,
            startedAt = prefs.getLong("ringAt", 0L),
            voice = prefs.getString("ringVoice", null).valueOr(AlarmVoice.MAKKAH),
            stopMode = prefs.getString("ringMode", null).valueOr(StopMode.DIRECT),
            vibrate = prefs.getBoolean("ringVibrate", true),
            scheduledAt = prefs.getLong("ringScheduled", prefs.getLong("ringAt", 0L)),
            volume = prefs.readVolume("ring"),
            snoozeMinutes = snoozeMinutes,
            snoozesRemaining = prefs.getInt("ringSnoozesRemaining", defaultSnoozes)
                .coerceIn(0, MAX_SNOOZES),
        )
    }

    fun history(): List<AlarmRecord> = AlarmHistory.read(prefs.getString("history", null))

    /**
     * Returns the existing history entry for the session id, or a fresh record holding only id,
     * kind and scheduled time. Nothing is saved until a caller writes it.
     */
    private fun record(session: RingSession) = history().firstOrNull { it.id == session.id }
        ?: AlarmRecord(session.id, session.kind, session.scheduledAt)

    /** Record when the alarm sound started playing. */
    fun recordPlayback(session: RingSession, now: Long): Boolean {
        val current = record(session)
        // Only the first playback time is kept. A repeated call returns false and leaves the
        // history unchanged.
        if (current.playedAt != null) return false
        return prefs.edit().putString("history", AlarmHistory.write(history(), current.copy(playedAt = now))).commit()
    }

    /** Preserve the miss without treating it as “I heard it”. */
    fun recordMissed(alarm: PendingAlarm, now: Long) {
        val current = history()
        // Any existing entry for this id wins, so a played or already closed alarm is never
        // overwritten as missed.
        if (current.any { it.id == alarm.id }) return
        val missed = AlarmRecord(
            id = alarm.id,
            kind = alarm.kind,
            scheduledAt = alarm.atMillis,
            stoppedAt = now,
        )
        prefs.edit().putString("history", AlarmHistory.write(current, missed)).commit()
    }

    fun confirmHeard(id: String, now: Long): Boolean {
        // Confirmation counts only for an alarm whose playback was recorded. Otherwise lastHeardAt
        // stays unchanged and false is returned.
        if (history().none { it.id == id && it.playedAt != null }) return false
        return prefs.edit().putLong("lastHeardAt", now).commit()
    }

    val handledDay: LocalDate?
        get() = prefs.getString("handledDay", null)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

    val lastHeardAt: Long?
        get() = prefs.getLong("lastHeardAt", 0).takeIf { it > 0 }

    /**
     * Closes the session's record with the stop time and the snooze target, if any. Only ringId is
     * removed, which is enough for ring() to report no session. An optional snooze pending alarm
     * is saved in the same commit.
     */
    fun end(session: RingSession, now: Long, snooze: PendingAlarm? = null): Boolean {
        val current = history()
        val closed = record(session).copy(stoppedAt = now, snoozeTo = snooze?.atMillis)
        return prefs.edit()
            .remove("ringId")
            .putString("history", AlarmHistory.write(current, closed))
            .apply { snooze?.let { putPending(it) } }
            .commit()
    }

    /**
     * Removes the pending alarm, marks its day handled, closes a replaced ring session, adds a
     * record and installs the next ring session. All of these land in one commit, so they succeed
     * or fail together.
     */
    fun consume(
        alarm: PendingAlarm,
        handled: Boolean,
        valid: Boolean,
        nextRing: RingSession?,
        now: Long,
    ): Boolean {
        val editor = prefs.edit().removePending(alarm.kind)
        if (handled) alarm.day?.let { editor.putString("handledDay", it.toString()) }
        val current = history()
        // Read before the commit, so this returns the session still stored, which is the one
        // nextRing may replace.
        val currentSession = ring()
        // The previous session is closed only when a different session replaces it. Its record is
        // written to text and read back so that the next write builds on the list that includes
        // it.
        val withPreviousClosed = if (nextRing != null && currentSession != null && currentSession.id != nextRing.id) {
            AlarmHistory.write(
                current,
                record(currentSession).copy(stoppedAt = now),
            ).let(AlarmHistory::read)
        } else current
        // An invalid alarm is still removed from pending above but leaves no trace in history.
        if (valid) {
            editor.putString(
                "history",
                AlarmHistory.write(
                    withPreviousClosed,
                    AlarmRecord(
                        id = alarm.id,
                        kind = alarm.kind,
                        scheduledAt = alarm.atMillis,
                        // Without a ringing session the alarm is closed at once.
                        stoppedAt = if (nextRing == null) now else null,
                    ),
                ),
            )
        }
        // The ring session is stamped with the current boot so that ring() accepts it only until
        // the next reboot.
        nextRing?.let {
            editor
                .putString("ringId", it.id)
                .putInt("ringBoot", boot)
                .putString("ringKind", it.kind.name)
                .putLong("ringAt", it.startedAt)
                .putString("ringVoice", it.voice.name)
                .putString("ringMode", it.stopMode.name)
                .putBoolean("ringVibrate", it.vibrate)
                .putLong("ringScheduled", it.scheduledAt)
                .putInt("ringSnooze", it.snoozeMinutes)
                .putInt("ringSnoozesRemaining", it.snoozesRemaining)
                .putVolume("ring", it.volume)
        }
        return editor.commit()
    }

    /** The stored QR pairing, if its token and backup code are both valid. */
    fun qrSetup(): WakeQr? {
        val token = prefs.getString("qrToken", null) ?: return null
        val backup = prefs.getInt("qrBackup", 0)
        // The backup code must have exactly six digits. A blank token or an out-of-range code
        // makes the pairing absent, and options() then falls back from QR to math.
        return WakeQr(token, backup).takeIf { token.isNotBlank() && backup in 100000..999999 }
    }

    /** Create and persist a new QR pairing, replacing any previous one. */
    fun createQrSetup(): WakeQr? {
        // nextInt(900_000) + 100_000 gives 100000..999999, the same range qrSetup() accepts. Null
        // is returned if the commit fails.
        val qr = WakeQr("fajr:${UUID.randomUUID()}", SecureRandom().nextInt(900_000) + 100_000)
        return qr.takeIf {
            prefs.edit().putString("qrToken", it.token).putInt("qrBackup", it.backupCode).commit()
        }
    }

    /**
     * Matches enum names exactly, case included. Null or unknown text yields the default.
     */
    private inline fun <reified T : Enum<T>> String?.valueOr(default: T): T {
        return this?.let { raw -> enumValues<T>().firstOrNull { it.name == raw } } ?: default
    }

    /**
     * An empty prefix gives keys such as VolumeStart for settings, and "ring" gives
     * ringVolumeStart for the session. The defaults are a 25% start rising to 100% over 30
     * seconds.
     */
    private fun SharedPreferences.readVolume(prefix: String) = AlarmVolume(
        startPercent = getInt("${prefix}VolumeStart", 25).coerceIn(0, 100),
        seconds = getInt("${prefix}VolumeSeconds", 30).coerceIn(1, 120),
        targetPercent = getInt("${prefix}VolumeTarget", 100).coerceIn(0, 100),
    )

    private fun SharedPreferences.Editor.putVolume(prefix: String, volume: AlarmVolume) = apply {
        putInt("${prefix}VolumeStart", volume.startPercent)
        putInt("${prefix}VolumeSeconds", volume.seconds)
        putInt("${prefix}VolumeTarget", volume.targetPercent)
    }

    private fun SharedPreferences.Editor.putPending(alarm: PendingAlarm) = apply {
        val kindName = alarm.kind.name
        putString("id$kindName", alarm.id)
        putLong("at$kindName", alarm.atMillis)
        putString("day$kindName", alarm.day?.toString())
        // The boot count is stored for every kind, but pending() checks it only for TEST alarms.
        putInt("boot$kindName", boot)
        putInt("snoozeMinutes$kindName", alarm.snoozeMinutes)
        putInt("snoozesRemaining$kindName", alarm.snoozesRemaining)
    }

    /**
     * Removes all six keys that putPending writes, so a later pending() for this kind returns
     * null.
     */
    private fun SharedPreferences.Editor.removePending(kind: AlarmKind) = apply {
        val kindName = kind.name
        remove("id$kindName")
        remove("at$kindName")
        remove("day$kindName")
        remove("boot$kindName")
        remove("snoozeMinutes$kindName")
        remove("snoozesRemaining$kindName")
    }
}
