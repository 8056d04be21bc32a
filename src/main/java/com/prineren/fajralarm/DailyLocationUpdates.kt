package com.prineren.fajralarm

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.UserManager
import androidx.core.content.ContextCompat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.max

/**
 * Schedules a once-a-day refresh of the device location at the chosen time, through an exact
 * alarm that starts a foreground service.
 */
class DailyLocationUpdates(private val app: FajrApp) {
  /**
   * Device-protected storage keeps this state readable before the user first unlocks after boot.
   */
  private val prefs =
    app.createDeviceProtectedStorageContext()
      .getSharedPreferences("fajr_location_refresh", Context.MODE_PRIVATE)
  private val alarms = app.getSystemService(AlarmManager::class.java)

  /** The moment of the last recorded fix. */
  val lastUpdatedAt: Long
    get() = prefs.getLong("lastFixAt", 0)

  fun noteFix() {
    prefs.edit().putLong("lastFixAt", System.currentTimeMillis()).apply()
  }

  /** Applies only to the device-location place, with a refresh time set and background location permitted. */
  fun applicable(options: AlarmOptions): Boolean {
    return options.place?.label == "موقع الجهاز" &&
      options.refreshTime != LocationRefreshTime.OFF &&
      backgroundLocationPermitted(app)
  }

  /**
   * Reconciles the pending alarm with the options; returns the scheduled trigger, or null when
   * none is scheduled.
   */
  fun schedule(options: AlarmOptions, now: Long): Long? {
    // Returns early while the user is locked, so pending state is left untouched until unlock.
    if (!app.getSystemService(UserManager::class.java).isUserUnlocked) return null
    val pending = prefs.getLong(KEY_TARGET, 0)
    if (
      !applicable(options) ||
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarms.canScheduleExactAlarms()
    ) {
      // The cancel is a no-op when nothing is pending, since cancel ignores zero.
      cancel(pending)
      if (pending != 0L) {
        prefs.edit().remove(KEY_TARGET).apply()
        app.stopService(Intent(app, LocationRefreshService::class.java))
      }
      return null
    }
    val zone = ZoneId.systemDefault()
    val refresh = options.refreshTime
    // An unparsable stored day counts as no day done, rather than failing the schedule.
    val done = prefs.getString(KEY_DAY, null)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
    val parked = Instant.ofEpochMilli(pending).atZone(zone).toLocalDate()
    // Example: target 05:00, now 05:20, same zone and time, day not done; 20 minutes is within the
    // 30-minute grace, so 05:00 is kept.
    val target =
      // A target that came due within the grace period, for the same zone and time and a day not
      // yet done, is kept; otherwise the next occurrence is computed.
      if (
        prefs.getString(KEY_ZONE, null) == zone.id &&
          prefs.getString(KEY_TIME, null) == refresh.name &&
          now - GRACE_MS <= pending &&
          pending <= now &&
          parked != done
      ) {
        pending
      } else {
        refresh.next(Instant.ofEpochMilli(now), zone, done)
          ?.toEpochMilli() ?: return null
      }
    try {
      // The trigger is kept at least 1.2 seconds ahead, so a kept past target still fires soon;
      // claim accepts the same 1.2-second early window.
      alarms.setExactAndAllowWhileIdle(
        AlarmManager.RTC_WAKEUP,
        max(target, now + 1200L),
        operation(target),
      )
    } catch (_: SecurityException) {
      return null
    }
    // Persist the new instant before cancelling the stale one.
    if (!prefs.edit().putLong(KEY_TARGET, target).putString(KEY_ZONE, zone.id).putString(KEY_TIME, refresh.name).commit()) {
      // commit rather than apply, so a failed write is seen and the just-set alarm is withdrawn.
      cancel(target)
      return null
    }
    // Skipped when equal, since both share one PendingIntent and cancelling would remove the alarm
    // just set.
    if (pending != target) cancel(pending)
    return target
  }

  /**
   * The claim of a firing. The target is removed and its day recorded in a single commit, so only
   * one delivery starts work for a target. A firing is claimed only for the pending target, from
   * 1.2 seconds before it until [GRACE_MS] after it, and only once per day.
   * A successful claim cancels the target's alarm too, which a schedule in the meantime may have
   * armed again.
   */
  fun claim(target: Long, options: AlarmOptions): Boolean {
    val now = System.currentTimeMillis()
    if (
      target <= 0 ||
        target != prefs.getLong(KEY_TARGET, 0) ||
        now - target !in -1200L..GRACE_MS ||
        !applicable(options)
    )
      return false
    val zone = ZoneId.systemDefault()
    val day = Instant.ofEpochMilli(target).atZone(zone).toLocalDate()
    // Only the firing's own target claims the day.
    if (options.refreshTime.on(day, zone)?.toEpochMilli() != target) return false
    if (prefs.getString(KEY_DAY, null) == day.toString()) return false
    // One commit, so a second delivery sees the target gone and the day already recorded.
    return prefs.edit().remove(KEY_TARGET).putString(KEY_DAY, day.toString()).commit()
      .also { if (it) cancel(target) }
  }

  /**
   * Request code 0 for all targets; only the data URI tells them apart.
   */
  private fun operation(at: Long): PendingIntent =
    PendingIntent.getForegroundService(
      app,
      0,
      Intent(app, LocationRefreshService::class.java)
        // Distinct per target, so cancelling the stale alarm cannot touch a newer one.
        .setData(Uri.parse("fajr-alarm://location-update/$at"))
        .putExtra("target", at),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

  private fun cancel(at: Long) {
    if (at == 0L) return
    val operation = operation(at)
    alarms.cancel(operation)
    // Cancelling the PendingIntent too means a later firing of the same intent cannot start the
    // service.
    operation.cancel()
  }

  companion object {
    const val CHANNEL = "fajr_location_update"
    const val NOTIFICATION_ID = 4102

    /** A delivery later than this after its target is not claimed. */
    private const val GRACE_MS = 1_800_000L

    private const val KEY_TARGET = "target"
    private const val KEY_DAY = "lastDay"
    private const val KEY_ZONE = "zone"
    private const val KEY_TIME = "time"

    fun createChannel(context: Context) {
      context
        .getSystemService(NotificationManager::class.java)
        .createNotificationChannel(
          NotificationChannel(
            CHANNEL,
            "تحديث موعد الفجر من الموقع",
            NotificationManager.IMPORTANCE_LOW,
          ).apply { setSound(null, null) }
        )
    }
  }
}

/**
 * True when coarse location is granted and, from Android 10 on, background location too; earlier
 * versions have no separate background permission.
 */
fun backgroundLocationPermitted(context: Context): Boolean =
    locationPermitted(context) &&
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED)
