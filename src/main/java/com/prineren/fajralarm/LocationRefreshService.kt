/*
 * Runs a location-type foreground service that refreshes the saved place behind the alarm
 * schedule. onStartCommand first asks the locations object to claim the requested target with the
 * current options, and stops this start without a lookup if the claim fails or going foreground
 * throws a SecurityException. Otherwise it refreshes the alarms at once, then looks up the device
 * place in a main-thread coroutine. The place is stored only if the place source still applies and
 * the refresh time is unchanged. The coroutine stops this start in its finally block, and
 * onDestroy cancels the scope and removes the notification.
 */
package com.prineren.fajralarm

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class LocationRefreshService : Service() {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and Main.immediate runs
     * launch without a dispatch when already on the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val alarms = fajrApp.alarms
        val locations = fajrApp.locations
        val options = alarms.status.value.options
        // A null intent or a missing extra gives a target of 0, which is passed to claim
        // unchanged.
        val requestedTarget = intent?.getLongExtra("target", 0) ?: 0L
        if (!locations.claim(requestedTarget, options)) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        try {
            val notification = NotificationCompat.Builder(this, DailyLocationUpdates.CHANNEL)
                .setSmallIcon(R.drawable.ic_alarm_status)
                .setContentTitle("جارٍ تحديث موقع الفجر")
                .setSilent(true)
                .setOngoing(true)
                .build()
            ServiceCompat.startForeground(
                this, DailyLocationUpdates.NOTIFICATION_ID, notification,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On API 29 and later the location type is declared; older versions pass 0.
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                } else 0,
            )
        } catch (e: SecurityException) {
            Log.w("FajrAlarm", "Scheduled position refresh is unavailable", e)
            // The schedule is still rebuilt from the stored options even though no fix will be
            // taken.
            alarms.refresh()
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // The alarm path remains usable while a fresh device place is obtained.
        alarms.refresh()
        scope.launch {
            try {
                val place = findDevicePlace(this@LocationRefreshService)
                // Check that the schedule generation and place source have not
                // changed before persisting a delayed fix.
                val current = alarms.status.value.options
                if (place != null && locations.applicable(current) &&
                    current.refreshTime == options.refreshTime
                ) {
                    locations.noteFix()
                    // The live options are copied, not the snapshot, so other changes made during
                    // the lookup are kept and only the place is replaced.
                    alarms.update(current.copy(place = place))
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation from onDestroy is not logged as a failed lookup.
                throw e
            } catch (e: Exception) {
                Log.w("FajrAlarm", "Position refresh did not obtain a location", e)
            } finally {
                // stopSelf(startId) stops the service only if no later start has arrived, so an
                // overlapping start keeps it alive.
                stopSelf(startId)
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel(); stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
