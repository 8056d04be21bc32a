package com.prineren.fajralarm

import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.time.Instant
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * A getter, so each test gets the application Robolectric created for that test.
 */
internal val app: FajrApp get() = ApplicationProvider.getApplicationContext()

/**
 * The same clock the tests compare trigger times with.
 */
internal val now: Instant get() = Instant.ofEpochMilli(System.currentTimeMillis())

/**
 * Depends on the order of saudiCities.
 */
internal val riyadh: Place = saudiCities.first()

/** Exact alarms allowed and media that prepares, as on a phone set up for the app. */
internal fun readyDevice() {
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    // A 1000 ms duration and zero preparation delay, so any data source prepares instead of
    // failing.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
}

/**
 * Zero runs only what is due now; a duration also advances the main looper clock.
 */
internal fun idle(by: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(by)

internal fun scheduledAlarms(): List<ShadowAlarmManager.ScheduledAlarm> =
    shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms

/** The armed alarm whose broadcast carries [kind], if any. */
internal fun armed(kind: AlarmKind): ShadowAlarmManager.ScheduledAlarm? = scheduledAlarms().singleOrNull {
    // Null both when no alarm and when more than one alarm carries the kind.
    it.operation?.let { operation -> shadowOf(operation).savedIntent.getStringExtra("kind") } == kind.name
}

/** Delivers the armed alarm of [kind] as AlarmManager would, through DueReceiver. */
internal fun fire(kind: AlarmKind) {
    armed(kind)!!.operation!!.send()
    idle()
}

/** Runs the RingService start that the coordinator asked for, as Android would. */
internal fun startRingService(): RingService {
    val intent: Intent = shadowOf(app).nextStartedService!!
    // Advances 400 ms so delayed work posted during the start runs.
    return Robolectric.buildService(RingService::class.java, intent).create().startCommand(0, 1).get()
        .also { idle(Duration.ofMillis(400)) }
}
