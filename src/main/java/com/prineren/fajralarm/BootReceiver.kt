package com.prineren.fajralarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Arms the stored alarms again after the phone restarts, which clears every AlarmManager alarm. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // refresh also records alarms whose time passed while the phone was off as missed.
        context.fajrApp.alarms.refresh()
    }
}
