package com.prineren.fajralarm

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle

class RingActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Older releases need window flags to show over the lock screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        useFajrWindow()
        volumeControlStream = AudioManager.STREAM_ALARM

        // With no ring session there is nothing to show, so the activity closes before any UI is
        // composed.
        if (fajrApp.alarms.ring.value == null) {
            finish()
            return
        }

        setContent {
            val session by fajrApp.alarms.ring.collectAsStateWithLifecycle()
            val status by fajrApp.alarms.status.collectAsStateWithLifecycle()
            // If the session clears while the screen is up, the activity closes from an effect
            // rather than from inside composition.
            val current = session ?: run {
                LaunchedEffect(Unit) { finish() }
                return@setContent
            }
            FajrTheme {
                // Keying on the session id resets the remembered state when a different ring takes
                // over this screen.
                key(current.id) {
                    // The QR setup is looked up only when this ring stops by QR. Other stop modes
                    // get null.
                    val wake = remember(current.stopMode) {
                        fajrApp.alarms.qrSetup().takeIf { current.stopMode == StopMode.QR }
                    }
                    val alreadyHeard = status.history.any { it.id == current.id && it.playedAt != null }
                    // A missing last-heard time counts as zero, so it never matches a ring that
                    // has started.
                    val heardNow = (status.lastHeardAt ?: 0L) >= current.startedAt
                    val hasCamera = checkSelfPermission(Manifest.permission.CAMERA) ==
                        PackageManager.PERMISSION_GRANTED
                    RingScreen(
                        ring = current,
                        wake = wake,
                        alreadyHeard = alreadyHeard,
                        heardNow = heardNow,
                        hasCameraPermission = hasCamera,
                        onTestHeard = { fajrApp.alarms.confirmTestHeard(current.id) },
                        onSnooze = { fajrApp.alarms.snooze(current.id) },
                        onDismiss = { fajrApp.alarms.dismiss(current.id) },
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Audio is resumed on each return to the foreground unless the activity is already
        // closing.
        if (!isFinishing) fajrApp.alarms.ensureAudio()
    }
}
