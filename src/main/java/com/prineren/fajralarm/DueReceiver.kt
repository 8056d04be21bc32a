/*
 * Handles an alarm broadcast by reading its alarmId and kind extras and reporting that alarm to
 * the app's coordinator as delivered.
 */
package com.prineren.fajralarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Marks an alarm as delivered when its broadcast arrives. */
class DueReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val alarmId = intent.getStringExtra("alarmId") ?: return
        // The kind must match an AlarmKind name exactly; a missing or unknown kind drops the
        // broadcast silently.
        val kind = AlarmKind.entries.firstOrNull {
            it.name == intent.getStringExtra("kind")
        } ?: return
        context.fajrApp.alarms.delivered(kind, alarmId)
    }
}
