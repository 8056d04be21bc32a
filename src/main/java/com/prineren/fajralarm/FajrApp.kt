/*
 * Holds the app's shared services as lazy properties, reached through Context.fajrApp. At startup
 * it restores the alarm stream level and creates the notification channels.
 */
package com.prineren.fajralarm

import android.app.Application
import android.content.Context

/** Holds application-scoped services, each created on first use. */
class FajrApp : Application() {
    internal val alarms: AlarmCoordinator by lazy {
        AlarmCoordinator(this)
    }
    internal val audioFiles: AlarmFiles by lazy {
        AlarmFiles(this)
    }
    internal val alarmStream: AlarmStreamVolume by lazy {
        AlarmStreamVolume(this)
    }
    internal val locations: DailyLocationUpdates by lazy {
        DailyLocationUpdates(this)
    }

    override fun onCreate() {
        super.onCreate()
        alarmStream.recoverPreviousLevel()
        AlarmNotifications.create(this)
        DailyLocationUpdates.createChannel(this)
    }
}

/**
 * Throws ClassCastException if the application context is not a FajrApp.
 */
internal val Context.fajrApp: FajrApp
    get() = applicationContext as FajrApp
