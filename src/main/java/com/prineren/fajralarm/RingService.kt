/*
 * Rings one alarm session as a foreground media-playback service. onStartCommand reads the current
 * session from the app's alarm state, clears any earlier session, posts the notification, starts
 * vibration, prepares a looping MediaPlayer and requests transient audio focus. Preparation and
 * focus can finish in either order, so playback starts in playIfReady only once both have
 * happened; a PlaybackRamp then drives the volume, and ducking reaches it as a gain. The service
 * stops itself when the session flow turns null.
 */
package com.prineren.fajralarm

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import androidx.core.app.ServiceCompat
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class RingService : Service() {
    private val serviceScope = MainScope()
    private val handler = Handler(Looper.getMainLooper())
    private val manager by lazy { getSystemService(AudioManager::class.java) }
    private var player: MediaPlayer? = null
    private var ramp: PlaybackRamp? = null
    private var currentId: String? = null
    private var focusRequest: AudioFocusRequest? = null
    private var focused = false
    private var prepared = false
    private var focusGain = 1f
    private var volume = AlarmVolume()
    private var volumeStartedAt: Long? = null
    internal var inForeground = false

    override fun onCreate() {
        super.onCreate()
        serviceScope.launch {
            // The collector stops the service only once it is in the foreground. A null session
            // seen earlier is left to onStartCommand, which posts a notification before stopping.
            fajrApp.alarms.ring.collect { session ->
                if (session == null && inForeground) stopSelf()
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val session = fajrApp.alarms.ring.value ?: run {
            // A foreground service must still show its notification, even when there is no session left to ring.
            if (!inForeground) startRingingForeground(AlarmNotifications.ending(this))
            stopSelf(startId)
            return START_NOT_STICKY
        }
        val requestedSession = intent?.getStringExtra("session")
        if (requestedSession != null && requestedSession != session.id && currentId == session.id) return START_STICKY
        // When the session is already ringing, a repeat start leaves the player, focus, ramp and
        // vibration untouched.
        if (currentId == session.id) return START_STICKY
        // A different session first clears the old player, focus request, stream hold, vibration
        // and volume clock.
        releaseSession()
        startRingingForeground(AlarmNotifications.build(this, session))
        // currentId must be set before prepare, which abandons preparation while it is null.
        currentId = session.id
        volume = session.volume
        if (session.vibrate) startVibration()
        // The chosen voice is tried first, then the Makkah voice, then the bundled fallback. Null
        // sources are dropped, and equal ones collapse so the same source isn't tried twice.
        prepare(
            listOfNotNull(
                fajrApp.audioFiles.source(session.voice),
                fajrApp.audioFiles.source(AlarmVoice.MAKKAH),
                SoundSource.Resource(R.raw.alarm_fallback)
            ).distinct(),
            0
        )
        // Focus is requested after preparation begins, so either the prepared callback or the
        // focus grant may arrive first.
        requestFocus()
        return START_STICKY
    }

    private fun startRingingForeground(notification: Notification) {
        ServiceCompat.startForeground(
            this,
            4101,
            notification,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK else 0
        )
        inForeground = true
    }

    /**
     * Walks the source list one index at a time, releasing the previous player on each step. With
     * three sources, a call with index 3 gives up and frees the alarm stream, while vibration
     * continues.
     */
    private fun prepare(sources: List<SoundSource>, index: Int) {
        releasePlayer()
        if (index >= sources.size || currentId == null) {
            fajrApp.alarmStream.release(this)
            return
        }
        // player is assigned before the listeners are set. They compare against it, so callbacks
        // from a player that has since been replaced are ignored.
        val nextPlayer = MediaPlayer().also { player = it }
        try {
            nextPlayer.setAudioAttributes(alarmAudio)
            nextPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK)
            sources[index].setOn(nextPlayer, this)
            nextPlayer.isLooping = true
            nextPlayer.setOnPreparedListener {
                if (player == it) {
                    prepared = true
                    playIfReady()
                }
            }
            // Returning true marks the error as handled, and the next source is tried.
            nextPlayer.setOnErrorListener { failedPlayer, _, _ ->
                if (player == failedPlayer) prepare(sources, index + 1)
                true
            }
            nextPlayer.prepareAsync()
        } catch (error: Exception) {
            Log.w("FajrAlarm", "Alarm file failed to prepare", error)
            // Synchronous setup failures fall through to the next source, just as asynchronous
            // errors do.
            prepare(sources, index + 1)
        }
    }

    private fun requestFocus() {
        handler.removeCallbacks(retry)
        if (currentId == null) return
        // Delayed focus is accepted. A delayed grant arrives later as an AUDIOFOCUS_GAIN callback
        // through onFocus.
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(alarmAudio)
            .setAcceptsDelayedFocusGain(true)
            .setOnAudioFocusChangeListener({ focusChange -> onFocus(focusChange) }, handler)
            .build()
        focusRequest = request
        when (manager.requestAudioFocus(request)) {
            AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> onFocus(AudioManager.AUDIOFOCUS_GAIN)
            AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> Unit
            else -> {
                // Clearing the request makes onFocus ignore stray callbacks until the retry builds
                // a new one.
                focusRequest = null
                handler.postDelayed(retry, FOCUS_RETRY_MS)
            }
        }
    }

    private fun onFocus(change: Int) {
        // With no session or no live request, focus changes are ignored.
        if (currentId == null || focusRequest == null) return
        when (change) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                focusGain = 1f
                focused = true
                playIfReady()
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                // The duck gain is applied at once only while audio can play. Otherwise it is kept
                // and used when playIfReady builds or updates the ramp.
                focusGain = 0.55f
                if (prepared && focused) ramp?.applyGain(focusGain)
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_LOSS -> {
                focused = false
                ramp?.pause()
                if (prepared && player?.isPlaying == true) player?.pause()
                // Only a permanent loss gives up the request and schedules a retry; a transient
                // loss waits for a GAIN callback.
                if (change == AudioManager.AUDIOFOCUS_LOSS) {
                    focusRequest?.let(manager::abandonAudioFocusRequest)
                    focusRequest = null
                    handler.postDelayed(retry, FOCUS_RETRY_MS)
                }
            }
        }
    }

    private fun playIfReady() {
        if (!prepared || !focused) return
        val activePlayer = player ?: return
        val now = SystemClock.elapsedRealtime()
        // The start time is kept for the whole session, so a ramp rebuilt for a fallback player
        // resumes its curve. If ringing began at 10_000 and the ramp is rebuilt at 25_000, it
        // starts 15_000 ms in.
        volumeStartedAt = volumeStartedAt ?: now
        if (ramp == null) {
            ramp = PlaybackRamp(
                activePlayer,
                volume,
                now - requireNotNull(volumeStartedAt),
                focusGain
            )
        } else {
            ramp?.applyGain(focusGain)
        }
        // When the player is already playing, for example after a repeated GAIN, only the gain is
        // refreshed.
        if (activePlayer.isPlaying) return
        fajrApp.alarmStream.acquire(this, volume.targetPercent)
        activePlayer.start()
        handler.removeCallbacks(checkPlayback)
        // After 300 ms, checkPlayback reports the session to the alarm state if the player is
        // still playing.
        handler.postDelayed(checkPlayback, 300)
    }

    private val checkPlayback = Runnable {
        if (prepared && player?.isPlaying == true) currentId?.let(fajrApp.alarms::notePlayback)
    }

    private val retry = Runnable { requestFocus() }

    private fun vibrator(): Vibrator =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getSystemService(VibratorManager::class.java).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            getSystemService(Vibrator::class.java)
        }

    private fun startVibration() {
        val v = vibrator()
        if (v.hasVibrator()) {
            // Off 0, on 460, off 460, on 460, off 2200 ms; repeat index 0 loops the whole pattern.
            val pattern = longArrayOf(0, 460, 460, 460, 2200)
            v.vibrate(VibrationEffect.createWaveform(pattern, 0), alarmAudio)
        }
    }

    private fun releaseSession() {
        // Clearing currentId first makes the guards in prepare, requestFocus and onFocus stop
        // acting.
        currentId = null
        handler.removeCallbacks(retry)
        releasePlayer()
        fajrApp.alarmStream.release(this)
        focused = false
        focusGain = 1f
        volumeStartedAt = null
        focusRequest?.let(manager::abandonAudioFocusRequest)
        focusRequest = null
        vibrator().cancel()
    }

    private fun releasePlayer() {
        handler.removeCallbacks(checkPlayback)
        // With no ramp, the player is released directly.
        ramp?.release() ?: player?.release()
        ramp = null
        player = null
        prepared = false
    }

    override fun onDestroy() {
        // Cancelling the scope first keeps the collector from calling stopSelf during teardown.
        serviceScope.cancel()
        releaseSession()
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    private companion object {
        /**
         * Wait before asking for focus again after a refusal or a permanent loss.
         */
        const val FOCUS_RETRY_MS = 4_000L
    }
}
