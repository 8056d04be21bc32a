package com.prineren.fajralarm

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns the stored alarm state and the AlarmManager alarms that deliver it to [DueReceiver]; every
 * change goes through here and ends in a fresh [status].
 */
internal class AlarmCoordinator(private val app: FajrApp) {
    private val store = AlarmStore(app)
    private val alarmManager = app.getSystemService(AlarmManager::class.java)
    private val statusFlow = MutableStateFlow(AlarmStatus())
    /**
     * Starts from the session the store kept, so a ring that was under way is still seen after the
     * process restarts.
     */
    private val ringFlow = MutableStateFlow(store.ring())

    val status: StateFlow<AlarmStatus> = statusFlow.asStateFlow()
    val ring: StateFlow<RingSession?> = ringFlow.asStateFlow()

    init {
        // Publishes a real status at once; until then [status] holds a default AlarmStatus().
        refresh()
    }

    fun update(options: AlarmOptions) {
        store.writeOptions(options)
        refresh()
    }

    fun exactAllowed(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()

    /** Re-reads the store, keeps the armed alarms in line with it and publishes the status. */
    fun refresh() {
        // One clock read, so the missed check, the next slot and the location schedule all use the
        // same instant.
        val now = System.currentTimeMillis()
        // An alarm whose broadcast never came (the phone was off, say) is kept as missed.
        AlarmKind.entries.forEach { kind ->
            store.pending(kind)?.takeIf { now - it.atMillis > LATE_MS }?.let {
                cancel(kind)
                store.recordMissed(it, now)
                store.clearPending(kind)
            }
        }
        val options = store.options()
        val exact = exactAllowed()
        val next = FajrTimes.next(options, Instant.ofEpochMilli(now), store.handledDay)
        // The daily alarm is kept only while enabled and exact alarms are allowed; otherwise it is
        // cancelled and cleared below.
        val daily = next?.takeIf { options.enabled && exact }?.let { slot ->
            store.pending(AlarmKind.DAILY)?.takeIf { it.atMillis == slot.alarmAt.toEpochMilli() }
                ?: PendingAlarm(
                    UUID.randomUUID().toString(), AlarmKind.DAILY, slot.alarmAt.toEpochMilli(), slot.day,
                    options.snoozeMinutes, if (options.snoozeMinutes > 0) options.snoozeLimit else 0,
                ).takeIf(store::writePending)
        }
        if (daily == null) {
            cancel(AlarmKind.DAILY)
            store.clearPending(AlarmKind.DAILY)
        }
        // Arming again is harmless: the alarm of a kind replaces the one it had.
        val armed = daily != null && arm(daily)
        // Test and snooze alarms are not cleared when exact alarms are refused, so they are armed
        // again once the permission returns.
        if (exact) listOfNotNull(store.pending(AlarmKind.TEST), store.pending(AlarmKind.SNOOZE)).forEach(::arm)
        statusFlow.value = AlarmStatus(
            options = options,
            next = next,
            dailyArmed = armed,
            testAt = store.pending(AlarmKind.TEST)?.atMillis,
            exactAllowed = exact,
            notificationsAllowed = NotificationManagerCompat.from(app).areNotificationsEnabled(),
            fullScreenAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
                app.getSystemService(NotificationManager::class.java).canUseFullScreenIntent(),
            nextLocationAt = app.locations.schedule(options, now),
            lastLocationAt = app.locations.lastUpdatedAt,
            backgroundLocationAllowed = backgroundLocationPermitted(app),
            snoozeAt = store.pending(AlarmKind.SNOOZE)?.atMillis,
            lastHeardAt = store.lastHeardAt,
            history = store.history(),
        )
    }

    /** Arms a test alarm 30 seconds ahead; false when it could not be set. */
    fun scheduleTest(): Boolean {
        if (!exactAllowed()) return false
        val alarm = PendingAlarm(UUID.randomUUID().toString(), AlarmKind.TEST, System.currentTimeMillis() + TEST_DELAY_MS)
        // Either failure removes the stored test, so the status never shows a test that cannot
        // fire.
        if (!store.writePending(alarm) || !arm(alarm)) {
            store.clearPending(AlarmKind.TEST)
            return false
        }
        refresh()
        return true
    }

    fun cancelTest() {
        cancel(AlarmKind.TEST)
        store.clearPending(AlarmKind.TEST)
        refresh()
    }

    /** The broadcast of the pending alarm [id] of [kind] arrived: it rings, unless it comes too late. */
    fun delivered(kind: AlarmKind, id: String) {
        // A broadcast whose id is not the stored one, from a replaced or cleared alarm, changes
        // nothing.
        val alarm = store.pending(kind)?.takeIf { it.id == id } ?: return
        val now = System.currentTimeMillis()
        val options = store.options()
        // A daily ring gets the chosen snoozes, a snooze carries what is left, a test gets none.
        val (snoozeMinutes, snoozes) = when (kind) {
            AlarmKind.DAILY -> options.snoozeMinutes to if (options.snoozeMinutes > 0) options.snoozeLimit else 0
            AlarmKind.SNOOZE -> alarm.snoozeMinutes to alarm.snoozesRemaining
            AlarmKind.TEST -> 0 to 0
        }
        val session = RingSession(
            id = alarm.id,
            kind = kind,
            startedAt = now,
            voice = options.voice,
            stopMode = options.stopMode,
            vibrate = options.vibrate,
            scheduledAt = alarm.atMillis,
            volume = options.volume,
            snoozeMinutes = snoozeMinutes,
            snoozesRemaining = snoozes,
        ).takeIf { now - alarm.atMillis <= LATE_MS }
        store.consume(alarm, handled = true, valid = true, nextRing = session, now = now)
        // Read back from the store rather than taken from session, so the flow shows what the
        // store kept.
        ringFlow.value = store.ring()
        if (session != null) ensureAudio()
        refresh()
    }

    /** Starts RingService again while a session rings. */
    fun ensureAudio() {
        val session = ring.value ?: return
        ContextCompat.startForegroundService(
            app, Intent(app, RingService::class.java).putExtra("session", session.id),
        )
    }

    /** Records the first playback of the ringing session [id]. */
    fun notePlayback(id: String) {
        val session = ring.value?.takeIf { it.id == id } ?: return
        if (store.recordPlayback(session, System.currentTimeMillis())) refresh()
    }

    fun qrSetup(): WakeQr? = store.qrSetup()

    fun createQrSetup(): WakeQr? = store.createQrSetup()

    fun dismiss(id: String): Boolean = end(id, null)

    /** Ends the ring and arms a snooze alarm its minutes later, with one snooze fewer left. */
    fun snooze(id: String): Boolean {
        // Refused when snoozing is off or no snoozes are left.
        val session = ring.value?.takeIf { it.id == id && it.snoozeMinutes > 0 && it.snoozesRemaining > 0 }
            ?: return false
        val alarm = PendingAlarm(
            UUID.randomUUID().toString(), AlarmKind.SNOOZE,
            System.currentTimeMillis() + session.snoozeMinutes * 60_000L,
            snoozeMinutes = session.snoozeMinutes, snoozesRemaining = session.snoozesRemaining - 1,
        )
        return end(id, alarm)
    }

    fun confirmTestHeard(id: String): Boolean =
        store.confirmHeard(id, System.currentTimeMillis()).also { if (it) refresh() }

    private fun end(id: String, snooze: PendingAlarm?): Boolean {
        val session = ring.value?.takeIf { it.id == id } ?: return false
        // If the store cannot end the session, the ring stays and the caller gets false.
        if (!store.end(session, System.currentTimeMillis(), snooze)) return false
        ringFlow.value = null
        refresh()
        return true
    }

    /**
     * The request code is the kind's ordinal, so each kind has one PendingIntent: arming replaces
     * the earlier alarm of that kind, and cancel finds it without knowing its id.
     */
    private fun operation(kind: AlarmKind, alarm: PendingAlarm? = null, flags: Int = 0): PendingIntent? =
        PendingIntent.getBroadcast(
            app, kind.ordinal,
            Intent(app, DueReceiver::class.java).apply {
                // Extras take no part in PendingIntent matching, so cancel's intent without extras
                // still matches the armed one.
                alarm?.let { putExtra("alarmId", it.id).putExtra("kind", it.kind.name) }
            },
            flags or PendingIntent.FLAG_IMMUTABLE,
        )

    private fun arm(alarm: PendingAlarm): Boolean = runCatching {
        alarmManager.setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP, alarm.atMillis,
            operation(alarm.kind, alarm, PendingIntent.FLAG_UPDATE_CURRENT)!!,
        )
    }.isSuccess

    private fun cancel(kind: AlarmKind) {
        // With FLAG_NO_CREATE the result is null when nothing of this kind was armed, and then
        // nothing is cancelled.
        operation(kind, flags = PendingIntent.FLAG_NO_CREATE)?.let {
            alarmManager.cancel(it)
            // Cancelling the PendingIntent too means a later FLAG_NO_CREATE lookup no longer finds
            // it.
            it.cancel()
        }
    }

    private companion object {
        /** A broadcast later than this after its time no longer rings and counts as missed. */
        const val LATE_MS = 5 * 60_000L
        const val TEST_DELAY_MS = 30_000L
    }
}
