/*
 * Robolectric tests that drive the alarm coordinator (app.alarms) through update, refresh,
 * scheduleTest, cancelTest and dismiss, then check what landed in the shadow AlarmManager and in
 * the status and ring flows. Before each test, readyDevice allows exact alarms and makes media
 * prepare. After each test, the default time zone is put back. The shared helpers armed and fire
 * find the one scheduled alarm whose PendingIntent carries a given "kind" extra and deliver it
 * through DueReceiver, idling the main looper so the coordinator's follow-up work runs.
 */
package com.prineren.fajralarm

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import java.time.Duration
import java.time.ZoneOffset
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class SchedulingTest {
    /**
     * A getter, so each access reads the coordinator of the application the current test runs in.
     */
    private val alarms get() = app.alarms
    /**
     * Captured when the test instance is built, before any test changes the default zone. The
     * location refresh test installs a shifted zone that would otherwise leak into later tests.
     */
    private val defaultZone = TimeZone.getDefault()

    /**
     * Also undoes the static setCanScheduleExactAlarms(false) left behind by the permission test.
     */
    @Before fun setUp() = readyDevice()

    @After fun restoreZone() = TimeZone.setDefault(defaultZone)

    @Test
    fun dailyAlarmIsArmedAtTheNextFajrForDueReceiverAndOffCancelsIt() {
        alarms.update(AlarmOptions(enabled = true, place = riyadh))
        // The expected slot is computed from the options the coordinator actually stored, at the
        // current instant, so both sides agree on the day.
        val next = FajrTimes.next(alarms.status.value.options, now)!!
        val alarm = armed(AlarmKind.DAILY)!!
        // The trigger is the slot's alarmAt, not fajrAt, so any offset is already applied in the
        // armed time.
        assertEquals(next.alarmAt.toEpochMilli(), alarm.triggerAtMs)
        assertTrue(alarm.allowWhileIdle)
        // The shadow keeps the Intent the PendingIntent was built from, which lets the test read
        // its component and extras.
        val broadcast = shadowOf(alarm.operation).savedIntent
        assertEquals(DueReceiver::class.java.name, broadcast.component!!.className)
        // DueReceiver receives this id. The history test shows it is matched against a stored
        // pending record of the same id.
        assertNotNull(broadcast.getStringExtra("alarmId"))
        assertEquals(next, alarms.status.value.next)
        assertTrue(alarms.status.value.dailyArmed)

        // copy keeps place and offsets, so only the enabled flag changes.
        alarms.update(alarms.status.value.options.copy(enabled = false))
        assertNull(armed(AlarmKind.DAILY))
        assertFalse(alarms.status.value.dailyArmed)
    }

    @Test
    fun afterARestartTheBootReceiverArmsTheDailyAlarmAgain() {
        alarms.update(AlarmOptions(enabled = true, place = riyadh))
        val at = armed(AlarmKind.DAILY)!!.triggerAtMs
        // A restart clears every AlarmManager alarm.
        scheduledAlarms().forEach { app.getSystemService(AlarmManager::class.java).cancel(it.operation!!) }
        assertNull(armed(AlarmKind.DAILY))

        val boot = Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName)
        // single() fails unless exactly one receiver in the package answers BOOT_COMPLETED.
        val receiver = app.packageManager.queryBroadcastReceivers(boot, 0).single().activityInfo
        assertTrue(receiver.directBootAware)
        // An explicit class name makes the broadcast reach that receiver directly. The idle that
        // follows runs its work.
        app.sendBroadcast(boot.setClassName(receiver.packageName, receiver.name))
        idle()
        // The rebuilt alarm must have the same trigger time as before the restart.
        assertEquals(at, armed(AlarmKind.DAILY)!!.triggerAtMs)
    }

    @Test
    fun offsetsAndASkippedDayMoveTheArmedAlarm() {
        // A global offset of -10 arms ten minutes early, e.g. Fajr at 04:30 arms at 04:20.
        alarms.update(AlarmOptions(enabled = true, place = riyadh, offsetMinutes = -10))
        val slot = alarms.status.value.next!!
        assertEquals(slot.fajrAt.minus(Duration.ofMinutes(10)).toEpochMilli(), armed(AlarmKind.DAILY)!!.triggerAtMs)

        // A +15 offset for the weekday of the next slot. The check two lines down expects fajrAt +
        // 15 rather than fajrAt + 5, so the day offset replaces the -10 instead of adding to it.
        val options = alarms.status.value.options.copy(dayOffsets = mapOf(slot.day.dayOfWeek to 15))
        alarms.update(options)
        assertEquals(FajrTimes.on(options, slot.day)!!.alarmAt.toEpochMilli(), armed(AlarmKind.DAILY)!!.triggerAtMs)
        assertEquals(slot.fajrAt.plus(Duration.ofMinutes(15)), alarms.status.value.next!!.alarmAt)

        // Skipping the day of the next slot pushes both the status and the armed alarm to the
        // following day's slot.
        alarms.update(options.copy(skippedDay = slot.day))
        // Computed without skippedDay, because the skip only concerns slot.day, not the day after.
        val after = FajrTimes.on(options, slot.day.plusDays(1))!!
        assertEquals(after, alarms.status.value.next)
        assertEquals(after.alarmAt.toEpochMilli(), armed(AlarmKind.DAILY)!!.triggerAtMs)
    }

    @Test
    fun testAlarmIsArmedThirtySecondsAheadAndCancelled() {
        val before = System.currentTimeMillis()
        assertTrue(alarms.scheduleTest())
        val test = armed(AlarmKind.TEST)!!
        // The 30 to 31 second window leaves up to one second for the time between reading before
        // and arming.
        assertTrue(test.triggerAtMs - before in 30_000L..31_000L)
        assertEquals(test.triggerAtMs, alarms.status.value.testAt)

        alarms.cancelTest()
        assertNull(armed(AlarmKind.TEST))
        assertNull(alarms.status.value.testAt)
    }

    @Test
    fun withoutExactAlarmPermissionNothingIsArmed() {
        // A static shadow flag. readyDevice turns it back on for the next test.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        alarms.update(AlarmOptions(enabled = true, place = riyadh))
        assertFalse(alarms.scheduleTest())
        assertTrue(scheduledAlarms().isEmpty())
        assertFalse(alarms.status.value.exactAllowed)
        assertFalse(alarms.status.value.dailyArmed)
    }

    @Test
    fun dailyLocationRefreshClaimsItsTargetOnceAndSavesTheDevicePlace() {
        // A zone in which local noon is under two seconds away, so the refresh comes due now.
        val secondOfDay = System.currentTimeMillis() / 1000 % 86_400
        // Picks a UTC offset that puts the local time two seconds before noon, folded into
        // -43200..43200 so ZoneOffset accepts it. At 10:00:00 UTC, secondOfDay is 36000, so the
        // offset is 7198 and local time is 11:59:58. At 20:00 UTC, floorMod gives 57598, which
        // folds to -28802, giving 72000 - 28802 = 43198.
        val offset = Math.floorMod(43_200 - 2 - secondOfDay, 86_400L).let { if (it > 43_200) it - 86_400 else it }
        val zone = ZoneOffset.ofTotalSeconds(offset.toInt())
        // A SimpleTimeZone takes the offset in milliseconds and has no daylight saving.
        TimeZone.setDefault(SimpleTimeZone(offset.toInt() * 1000, zone.id))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        alarms.update(AlarmOptions(place = Place.device(24.0, 46.0), refreshTime = LocationRefreshTime.NOON))
        val target = alarms.status.value.nextLocationAt!!
        assertTrue(target - System.currentTimeMillis() < 2_000L)
        // The refresh alarm is told apart as the only scheduled alarm whose PendingIntent starts a
        // foreground service.
        val service = scheduledAlarms().single { it.operation!!.isForegroundService }
        assertEquals(target, shadowOf(service.operation).savedIntent.getLongExtra("target", 0))

        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // Each fix is stamped with the current elapsed realtime, so it counts as fresh.
        fun fix(latitude: Double) = Location(LocationManager.NETWORK_PROVIDER).apply {
            this.latitude = latitude
            longitude = 39.83
            accuracy = 50f
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(21.42))
        // The alarm has fired; a refresh before the service starts arms the due target again.
        Thread.sleep((target - System.currentTimeMillis() + 20L).coerceAtLeast(0L))
        alarms.refresh()
        val start = Intent(app, LocationRefreshService::class.java).putExtra("target", target)
        // startId 1. The later start uses 2 with the same target extra.
        Robolectric.buildService(LocationRefreshService::class.java, start).create().startCommand(0, 1)
        idle()
        assertEquals(Place.device(21.42, 39.83), alarms.status.value.options.place)
        assertTrue(alarms.status.value.lastLocationAt > 0)
        // Only tomorrow's refresh alarm stands; the claimed one is cancelled.
        val tomorrow = scheduledAlarms().single { it.operation!!.isForegroundService }.triggerAtMs
        assertEquals(alarms.status.value.nextLocationAt, tomorrow)
        // 80,000,000 ms is about 22.2 hours, so the remaining alarm is the next day's refresh, not
        // the claimed target re-armed.
        assertTrue(tomorrow > target + 80_000_000L)

        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(22.0))
        // A second start for the same target must not apply the new 22.0 fix, because that target
        // was already claimed.
        Robolectric.buildService(LocationRefreshService::class.java, start).create().startCommand(0, 2)
        idle()
        assertEquals(21.42, alarms.status.value.options.place!!.latitude, 0.0)
    }

    @Test
    fun statusFlagsFollowThePermissions() {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Location permissions are not granted at this point, so both flags start false.
        notifications.setNotificationsEnabled(false)
        alarms.refresh()
        assertFalse(alarms.status.value.notificationsAllowed)
        assertFalse(alarms.status.value.backgroundLocationAllowed)

        notifications.setNotificationsEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        alarms.refresh()
        assertTrue(alarms.status.value.notificationsAllowed)
        assertTrue(alarms.status.value.backgroundLocationAllowed)
        // Stays true because readyDevice allowed exact alarms.
        assertTrue(alarms.status.value.exactAllowed)
    }

    @Test
    fun historyKeepsARungAndStoppedAlarmAndMarksAMissedOne() {
        // dismiss by session id alone is expected to succeed under this stop mode.
        alarms.update(AlarmOptions(enabled = true, place = riyadh, stopMode = StopMode.DIRECT))
        val daily = armed(AlarmKind.DAILY)!!
        fire(AlarmKind.DAILY)
        val session = alarms.ring.value!!
        assertTrue(alarms.dismiss(session.id))
        val record = alarms.status.value.history.single { it.id == session.id }
        assertEquals(AlarmKind.DAILY, record.kind)
        // The record keeps the trigger time the alarm was armed for.
        assertEquals(daily.triggerAtMs, record.scheduledAt)
        assertNotNull(record.stoppedAt)

        // A broadcast that comes ten minutes late does not ring and is kept as missed.
        AlarmStore(app).writePending(PendingAlarm("late", AlarmKind.TEST, System.currentTimeMillis() - 600_000L))
        // The id and kind extras match the pending record written just above.
        app.sendBroadcast(Intent(app, DueReceiver::class.java).putExtra("alarmId", "late").putExtra("kind", "TEST"))
        idle()
        assertNull(alarms.ring.value)
        val missed = alarms.status.value.history.single { it.id == "late" }
        // A missed alarm has no playedAt but does get stoppedAt.
        assertNull(missed.playedAt)
        assertNotNull(missed.stoppedAt)
        // One whose broadcast never came is found by refresh and kept as missed too.
        AlarmStore(app).writePending(PendingAlarm("lost", AlarmKind.SNOOZE, System.currentTimeMillis() - 600_000L))
        alarms.refresh()
        assertNull(alarms.status.value.history.single { it.id == "lost" }.playedAt)
        assertNull(alarms.status.value.snoozeAt)
    }
}
