/*
 * Creates the high-importance ringing channel and builds the notifications a ring shows. The
 * channel has no sound and no vibration because RingService plays the audio itself. [build] ties
 * the notification to [ringIntent], so tapping it or the full-screen launch opens RingActivity for
 * the session. [ending] is a silent notification on the same channel for a start that finds no
 * ring.
 */
package com.prineren.fajralarm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import java.time.Instant
import java.time.ZoneId

/** The ringing channel and its notifications; RingService plays the sound itself. */
object AlarmNotifications {
    const val CHANNEL = "fajr_ringing"

    fun create(context: Context) {
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "رنين منبّه الفجر", NotificationManager.IMPORTANCE_HIGH)
                .apply {
                    // Clearing the channel sound keeps the notification from playing a second
                    // sound over the one RingService plays.
                    setSound(null, null)
                    enableVibration(false)
                },
        )
    }

    /** Opens the ring screen for [session]. */
    fun ringIntent(context: Context, session: RingSession): Intent =
        Intent(context, RingActivity::class.java)
            .putExtra("session", session.id)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    fun build(context: Context, session: RingSession): Notification {
        // Request code 0 with FLAG_UPDATE_CURRENT means one PendingIntent serves every session.
        // Each build replaces its extras with the latest session id.
        val open = PendingIntent.getActivity(
            context, 0, ringIntent(context, session),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The notification is ongoing, so it can't be swiped away while the session rings. The
        // full-screen intent reuses the content intent, so both paths open the same ring screen.
        return NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_alarm_status)
            .setContentTitle(session.kind.label)
            .setContentText(formatTime(Instant.ofEpochMilli(session.scheduledAt), ZoneId.systemDefault()))
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setContentIntent(open)
            .setFullScreenIntent(open, true)
            .build()
    }

    /** Shown briefly by a start that finds the ring already over. */
    fun ending(context: Context): Notification =
        NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_alarm_status)
            .setContentTitle("انتهى المنبّه")
            .setSilent(true)
            .build()
}
