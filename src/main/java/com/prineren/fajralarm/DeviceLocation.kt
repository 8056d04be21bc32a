/*
 * Turns the device's current position into a Place. It first looks for a cached fix from the
 * enabled providers that is recent and accurate enough. If there is none, it asks every usable
 * provider for a fresh fix at the same time and returns the first acceptable one. The fresh
 * request is limited to 25 seconds, and it returns null on timeout, when every provider fails, or
 * when coarse permission is missing.
 */
package com.prineren.fajralarm

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import android.os.SystemClock

import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Coarse permission is the minimum findDevicePlace needs, so callers can check this before asking
 * for a location.
 */
fun locationPermitted(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

@SuppressLint("MissingPermission")
suspend fun findDevicePlace(context: Context): Place? {
    val manager = context.getSystemService(LocationManager::class.java)
    val preciseAllowed = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_FINE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED
    // Network and fused providers always; GPS only with precise permission.
    val providers = manager.getProviders(true).filter {
        it == LocationManager.NETWORK_PROVIDER ||
            it == LocationManager.FUSED_PROVIDER ||
            (preciseAllowed && it == LocationManager.GPS_PROVIDER)
    }
    // This check runs after filtering, so an empty provider list or missing coarse permission
    // returns null before any location call is made.
    if (providers.isEmpty() || !locationPermitted(context)) return null

    // Keeps the newest cached fix across providers, and an exception from one provider drops only
    // that provider. Age is measured on the elapsed-realtime clock, so wall-clock changes do not
    // affect it. For example, a fix 2 minutes old with 50 m accuracy is used, while one 4 minutes
    // old or with 25 km accuracy is skipped.
    val recent = providers.mapNotNull { provider ->
        runCatching { manager.getLastKnownLocation(provider) }.getOrNull()
    }.filter { location ->
        location.accuracy <= 20_000f &&
            SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos <=
            TimeUnit.MINUTES.toNanos(3)
    }.maxByOrNull { it.elapsedRealtimeNanos }
    if (recent != null) return recent.toPlace()

    // On timeout the coroutine is cancelled, so invokeOnCancellation cancels every outstanding
    // request and the result is null.
    return withTimeoutOrNull(25_000) {
        suspendCancellableCoroutine { continuation ->
            val executor = ContextCompat.getMainExecutor(context)
            // Holds one signal per provider, with the same index as in providers.
            val signals = providers.map { CancellationSignal() }
            // Counts providers that have not reported yet; null is returned only when this reaches
            // zero.
            var pending = providers.size
            continuation.invokeOnCancellation { signals.forEach { it.cancel() } }

            fun report(location: Location?) {
                // Prevents a second resume, since callbacks that arrive after success or
                // cancellation are ignored.
                if (!continuation.isActive) return
                pending -= 1
                // The first acceptable fix wins and the other requests are cancelled. For example,
                // with network and GPS, if network reports null first, pending drops to 1 and the
                // code keeps waiting for GPS.
                if (location != null && location.accuracy <= 20_000f) {
                    continuation.resume(location.toPlace())
                    signals.forEach { it.cancel() }
                } else if (pending == 0) {
                    continuation.resume(null)
                }
            }

            providers.forEachIndexed { index, provider ->
                if (continuation.isActive) {
                    // A provider that rejects the request straight away is counted as a null
                    // report, so pending can still reach zero.
                    try {
                        LocationManagerCompat.getCurrentLocation(
                            manager,
                            provider,
                            signals[index],
                            executor,
                        ) { report(it) }
                    } catch (e: IllegalArgumentException) {
                        report(null)
                    } catch (e: SecurityException) {
                        report(null)
                    }
                }
            }
        }
    }
}

/**
 * Only latitude and longitude are carried over; accuracy and time are dropped.
 */
private fun Location.toPlace(): Place = Place.device(latitude, longitude)
