/*
 * Hosts the Compose alarm dashboard and turns its callbacks into option changes, permission
 * requests, settings screens, imports and sound previews. Most option changes go through update,
 * which copies the coordinator's current options with one field changed and hands them back.
 * Observable fields hold transient UI state that setContent reads on recomposition. A single
 * MediaPlayer preview at a time is created by preview and torn down by stopPreview, which runs on
 * pause, when an alarm starts ringing, and before volume changes, audio picking and test
 * scheduling. Location lookups, audio imports and calendar imports run in lifecycleScope, each
 * guarded by a busy flag so a second request is ignored while one runs.
 */
package com.prineren.fajralarm

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.SystemClock
import android.provider.OpenableColumns
import android.provider.Settings
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Hosts the Compose dashboard and owns platform permissions/resources. */
class MainActivity : ComponentActivity() {
    /**
     * Lazy so the system service is fetched on first use, after the activity has a context, not
     * during construction.
     */
    private val audioManager by lazy { getSystemService(AudioManager::class.java) }
    private val powerManager by lazy { getSystemService(PowerManager::class.java) }

    /**
     * Voice currently previewing, or null when silent; preview compares against it to toggle the
     * same voice off.
     */
    private val previewing = mutableStateOf<AlarmVoice?>(null)
    /**
     * Identity of the live preview player; listeners compare against it to ignore callbacks from a
     * player that has already been replaced or released.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Exists only after the player has prepared; stopPreview releases through it when present.
     */
    private var previewRamp: PlaybackRamp? = null
    private val customLabel = mutableStateOf<String?>(null)
    private val message = mutableStateOf<String?>(null)
    private val locating = mutableStateOf(false)
    private val importing = mutableStateOf(false)
    private var locationJob: Job? = null
    /**
     * Alarm stream volume as a percentage from 0 to 100, refreshed by readVolume.
     */
    private val volume = mutableIntStateOf(0)
    private val batterySaver = mutableStateOf(false)
    private val dndWarning = mutableStateOf<String?>(null)
    private val loadingCalendar = mutableStateOf(false)
    /**
     * elapsedRealtime in ms when the last lookup started; -1 means none yet, so onResume locates
     * immediately.
     */
    private var lastLocationAttempt = -1L

    /**
     * Locates if locationPermitted passes after the dialog; otherwise explains that the user can
     * pick a city instead.
     */
    private val locationPermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { if (locationPermitted(this)) locate() else message.value = NO_LOCATION }

    /**
     * Refreshes status whatever the answer, so the dashboard reflects a grant or denial.
     */
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { fajrApp.alarms.refresh() }

    private val backgroundLocationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { fajrApp.alarms.refresh() }

    /**
     * A cancelled picker gives a null uri; a second pick while an import runs is dropped.
     */
    private val selectAudio = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null || importing.value) return@registerForActivityResult
        importing.value = true
        lifecycleScope.launch {
            try {
                // The voice switches to CUSTOM only after the import succeeds, so a failed import
                // leaves the previous voice selected.
                val label = fajrApp.audioFiles.import(uri)
                customLabel.value = label
                update { it.copy(voice = AlarmVoice.CUSTOM) }
            } catch (expected: CancellationException) {
                throw expected
            } catch (importError: Exception) {
                val details = importError.message
                message.value = if (importError is IllegalArgumentException && details != null && details.any { it in '\u0627'..'\u064a' })
                    details
                else "تعذّر قراءة هذا الصوت. اختر ملف MP3 أو M4A أو OGG أو WAV صالحًا."
            } finally {
                // Cleared in finally so success, failure and cancellation all unlock further
                // imports.
                importing.value = false
            }
        }
    }

    /**
     * Labelled lambda so the early return leaves only this callback; the loading flag blocks
     * overlapping imports.
     */
    private val selectCalendar = registerForActivityResult(ActivityResultContracts.OpenDocument()) selected@ { uri ->
        if (uri == null || loadingCalendar.value) return@selected
        importCalendar(uri)
    }

    /**
     * A getter, so each access reads the coordinator's latest status rather than a cached copy.
     */
    private val status get() = fajrApp.alarms.status.value

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        useFajrWindow()
        // Hardware volume keys adjust the alarm stream while this activity is in front.
        volumeControlStream = AudioManager.STREAM_ALARM

        // When a ring starts, any preview is stopped so two sounds never overlap; collection lasts
        // for the activity's lifecycle.
        lifecycleScope.launch {
            fajrApp.alarms.ring.collect { if (it != null) stopPreview() }
        }
        setContent {
            FajrTheme {
                // Arguments are positional, so their order must match AlarmDashboard's parameters;
                // reordering lambdas of the same type would silently swap behaviour.
                AlarmDashboard(
                    fajrApp.alarms,
                    message.value,
                    { message.value = null },
                    locating.value,
                    importing.value,
                    customLabel.value,
                    previewing.value,
                    volume.intValue,
                    batterySaver.value,
                    dndWarning.value,
                    loadingCalendar.value,
                    { value -> update { it.copy(enabled = value) } },
                    ::requestLocation,
                    { place -> locationJob?.cancel(); update { it.copy(place = place) } },
                    { method -> update { it.copy(method = method) } },
                    { value -> update { it.copy(offsetMinutes = value) } },
                    ::update,
                    {
                        // Accepts generic text, CSV, Excel-typed and untyped files; the content
                        // itself is checked later by MosqueCalendar.parse.
                        selectCalendar.launch(arrayOf(
                            "text/*", "application/csv", "application/vnd.ms-excel", "application/octet-stream"
                        ))
                    },
                    { time -> update { it.copy(refreshTime = time) } },
                    ::configureBackgroundLocation,
                    { voice -> update { it.copy(voice = voice) } },
                    ::preview,
                    { settings ->
                        stopPreview()
                        // The preview is stopped first so it doesn't keep playing on the old ramp
                        // settings.
                        update { it.copy(volume = settings) }
                    },
                    {
                        stopPreview()
                        // Stops any preview before the system picker opens.
                        selectAudio.launch(arrayOf("audio/*", "application/ogg"))
                    },
                    { mode -> update { it.copy(stopMode = mode) } },
                    { value -> update { it.copy(vibrate = value) } },
                    ::openExactSettings,
                    ::configureNotifications,
                    ::openFullScreenSettings,
                    { openSettings(Intent(Settings.ACTION_SOUND_SETTINGS)) },
                    { openSettings(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri())) },
                    ::scheduleTest,
                    { fajrApp.alarms.cancelTest() },
                    {
                        // Reopens the ring screen for the current ring; does nothing when nothing
                        // is ringing.
                        fajrApp.alarms.ring.value?.let {
                            startActivity(AlarmNotifications.ringIntent(this, it))
                        }
                    },
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloaded on each resume so a stored custom sound's name is shown after returning to the
        // app.
        customLabel.value = fajrApp.audioFiles.customName()
        refreshDeviceStatus()
        val place = status.options.place
        // Refreshes automatically only for the device-location place, with permission held, and
        // either no earlier attempt or more than 600,000 ms since it; e.g. last attempt at
        // 1,000,000 ms and now 1,500,000 ms gives 500,000, so it is skipped. Failures here stay
        // silent.
        if (place?.label == "موقع الجهاز" && locationPermitted(this) &&
            (lastLocationAttempt < 0 || SystemClock.elapsedRealtime() - lastLocationAttempt > 10 * 60_000L)
        ) locate(announceFailure = false)
    }

    override fun onPause() {
        stopPreview()
        super.onPause()
    }

    /** Hardware volume keys drive the alarm stream; read it back once Android has applied the change. */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // super runs first, and the volume is read in a posted task so the key has already changed
        // the stream.
        val handled = super.onKeyUp(keyCode, event)
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            window.decorView.post { readVolume() }
        }
        return handled
    }

    /** Applies a transform to the current options and hands the result to the coordinator. */
    private fun update(transform: (AlarmOptions) -> AlarmOptions) {
        // Read-modify-write on the latest options; callers pass only a copy transform.
        fajrApp.alarms.update(transform(status.options))
    }

    private fun refreshDeviceStatus() {
        fajrApp.alarms.refresh()
        readVolume()
        batterySaver.value = powerManager.isPowerSaveMode
        // Priority mode may or may not let alarms through, so it gets an advisory message; NONE
        // mutes them; any other filter shows no warning.
        dndWarning.value = when (getSystemService(NotificationManager::class.java).currentInterruptionFilter) {
            NotificationManager.INTERRUPTION_FILTER_PRIORITY -> "عدم الإزعاج مفعّل. راجع السماح بالمنبّهات في إعداداته."
            NotificationManager.INTERRUPTION_FILTER_NONE -> "عدم الإزعاج يكتم المنبّهات حاليًا."
            else -> null
        }
    }

    private fun importCalendar(uri: Uri) {
        // Falls back to the system zone when no place is set or it yields none; captured before
        // launching so parsing uses the zone current at import time.
        val zone = status.options.place?.zone(ZoneId.systemDefault()) ?: ZoneId.systemDefault()
        loadingCalendar.value = true
        lifecycleScope.launch {
            try {
                // File metadata and bytes are read on the IO dispatcher, off the main thread.
                val calendar = withContext(Dispatchers.IO) {
                    // The display name comes from the first result row; a null cursor, empty
                    // result or null name falls back to a default label.
                    val name = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                        ?.use { if (it.moveToFirst()) it.getString(0) else null }
                        ?: "تقويم المسجد"
                    val bytes = contentResolver.openInputStream(uri)?.use { stream ->
                        // One byte beyond the limit is read so oversized files can be detected.
                        val buffer = ByteArray(MosqueCalendar.MAX_BYTES + 1)
                        var total = 0
                        // Fills the buffer until it is full or read reports no more bytes. With
                        // MAX_BYTES = N, an N-byte file ends with total N and passes, while a
                        // larger one reaches N + 1 and is rejected.
                        while (total < buffer.size) {
                            val read = stream.read(buffer, total, buffer.size - total)
                            if (read <= 0) break
                            total += read
                        }
                        if (total > MosqueCalendar.MAX_BYTES) throw IllegalArgumentException(
                            "ملف التقويم كبير. الحد 64 كيلوبايت."
                        )
                        // Trimmed to the bytes actually read.
                        buffer.copyOf(total)
                    } ?: throw IllegalStateException("Calendar could not be opened")
                    // Decoded as UTF-8 before parsing.
                    MosqueCalendar.parse(name, zone, bytes.toString(Charsets.UTF_8))
                }
                // Runs back on the main thread after withContext returns.
                update { it.copy(calendar = calendar) }
                message.value = "تم استيراد تقويم ${calendar.name}."
            } catch (expected: CancellationException) {
                throw expected
            } catch (calendarError: IllegalArgumentException) {
                // IllegalArgumentException messages, including the size-limit error above, are
                // shown directly.
                message.value = calendarError.message ?: "تعذّر قراءة التقويم."
            } catch (_: Exception) {
                message.value = "تعذّر فتح ملف التقويم."
            } finally {
                loadingCalendar.value = false
            }
        }
    }

    /** Reflects the alarm stream volume back as a percentage. */
    private fun readVolume() {
        // Integer percentage: stream level 5 of max 7 gives 500 / 7 = 71. coerceAtLeast(1) avoids
        // division by zero if the max reports 0.
        volume.intValue =
            audioManager.getStreamVolume(AudioManager.STREAM_ALARM) * 100 /
                audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM).coerceAtLeast(1)
    }

    /** Locates right away when permitted, otherwise asks for location permission first. */
    private fun requestLocation() {
        // Asks for both coarse and fine access; the result callback checks permission again before
        // locating.
        if (locationPermitted(this)) locate() else locationPermissions.launch(arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ))
    }

    private fun locate(announceFailure: Boolean = true) {
        // A call while a lookup is running does nothing, including a manual request during an
        // automatic refresh.
        if (locating.value) return
        // Stamped at the start, so failed attempts also count toward the onResume throttle.
        lastLocationAttempt = SystemClock.elapsedRealtime()
        locating.value = true
        // The job is kept so choosing a place manually cancels it, and a late fix cannot overwrite
        // that choice.
        locationJob = lifecycleScope.launch {
            try {
                val place = findDevicePlace(this@MainActivity)
                if (place != null) {
                    // Records the fix before the new place is stored.
                    fajrApp.locations.noteFix()
                    update { it.copy(place = place) }
                } else if (announceFailure) message.value = NO_FIX
            } catch (expected: CancellationException) {
                throw expected
            } catch (_: Exception) {
                if (announceFailure) message.value = LOCATION_FAILED
            } finally {
                // Always cleared so later lookups are not blocked.
                locating.value = false
            }
        }
    }

    /** Toggles a preview of the given voice using the configured volume ramp. */
    private fun preview(voice: AlarmVoice) {
        // No previews while an alarm is ringing.
        if (fajrApp.alarms.ring.value != null) return
        // Tapping the voice already previewing stops it; tapping another voice replaces the
        // current preview.
        val same = previewing.value == voice
        stopPreview()
        if (same) return
        // With no source, nothing plays, and previewing stays null because stopPreview already
        // cleared it.
        val source = fajrApp.audioFiles.source(voice) ?: return
        val player = MediaPlayer()
        // Assigned before the listeners are attached so their identity checks match this player.
        mediaPlayer = player
        previewing.value = voice
        try {
            player.setAudioAttributes(alarmAudio)
            source.setOn(player, this)
            player.setOnPreparedListener {
                if (it == mediaPlayer) {
                    // A ringing alarm takes priority over a preview that finished preparing.
                    if (fajrApp.alarms.ring.value != null) {
                        stopPreview()
                        return@setOnPreparedListener
                    }
                    val volume = status.options.volume
                    // The ramp and alarm-stream hold are set up only once preparation succeeds;
                    // stopPreview undoes both.
                    previewRamp = PlaybackRamp(player, volume)
                    fajrApp.alarmStream.acquire(this, volume.targetPercent)
                    player.start()
                }
            }
            player.setOnCompletionListener { if (it == mediaPlayer) stopPreview() }
            // Returning true marks the error handled, so MediaPlayer does not follow it with a
            // completion callback.
            player.setOnErrorListener { failed, _, _ ->
                if (failed == mediaPlayer) {
                    stopPreview()
                    message.value = PREVIEW_FAILED
                }
                true
            }
            // Preparation is asynchronous; playback starts from the prepared listener.
            player.prepareAsync()
        } catch (_: Exception) {
            stopPreview()
            message.value = PREVIEW_FAILED
        }
    }

    private fun stopPreview() {
        // A non-null ramp's release returns Unit, so the elvis branch runs only when no ramp
        // exists yet, that is, before preparation finished.
        previewRamp?.release() ?: mediaPlayer?.release()
        // Called on every stop, whether or not this preview acquired the stream.
        fajrApp.alarmStream.release(this)
        // Cleared so callbacks from the old player fail the identity checks.
        previewRamp = null
        mediaPlayer = null
        previewing.value = null
    }

    private fun scheduleTest() {
        // Without exact-alarm permission this opens its settings instead of scheduling; a false
        // result from scheduleTest shows an error.
        stopPreview()
        if (!fajrApp.alarms.exactAllowed()) openExactSettings()
        else if (!fajrApp.alarms.scheduleTest()) message.value = TEST_FAILED
    }

    /**
     * Package URI that points settings screens at this app.
     */
    private fun packageUri(): Uri = Uri.parse("package:$packageName")

    private fun openExactSettings() {
        // Below Android 12 there is no exact-alarm permission screen, and none is needed once
        // access is allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            fajrApp.alarms.exactAllowed()) return
        openSettings(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, packageUri()))
    }

    private fun configureNotifications() {
        // On Android 13+ without the permission, the system dialog is shown the first time, or
        // again when a rationale is due; otherwise, notification settings open. The flag is saved
        // before launching.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
            (!getPreferences(MODE_PRIVATE).getBoolean("requestedNotifications", false) ||
                shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS))
        ) {
            getPreferences(MODE_PRIVATE).edit().putBoolean("requestedNotifications", true).apply()
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else openSettings(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName))
    }

    private fun configureBackgroundLocation() {
        // Foreground location is requested first; on Android 10 background access can be asked for
        // directly, on 11+ only through app settings, and below 10 nothing happens.
        if (!locationPermitted(this)) requestLocation()
        else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q)
            backgroundLocationPermission.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) openSettings(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri())
        )
    }

    private fun openFullScreenSettings() {
        val manager = getSystemService(NotificationManager::class.java)
        // On Android 14+ without full-screen intent access, that permission page opens; otherwise
        // the alarm channel's settings open.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !manager.canUseFullScreenIntent())
            openSettings(Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, packageUri()))
        else openSettings(Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            .putExtra(Settings.EXTRA_CHANNEL_ID, AlarmNotifications.CHANNEL))
    }

    private fun openSettings(intent: Intent) {
        // Any failure to start the screen, such as a missing activity, shows a fallback
        // instruction instead of crashing.
        runCatching { startActivity(intent) }.onFailure { message.value = SETTINGS_FAILED }
    }

    /**
     * User-facing Arabic messages for location, preview, settings and test-scheduling failures.
     */
    companion object {
        private const val NO_FIX =
            "تعذّر تحديد الموقع. تأكد من تشغيل الموقع أو اختر مدينة."
        private const val NO_LOCATION =
            "لم يُمنح إذن الموقع. يمكنك اختيار مدينة أو إدخال الإحداثيات."
        private const val LOCATION_FAILED =
            "تعذّر تحديد الموقع. يمكنك اختياره يدويًا."
        private const val PREVIEW_FAILED = "تعذّر تشغيل المعاينة."
        private const val SETTINGS_FAILED =
            "افتح إعدادات تنبيه الفجر من قائمة التطبيقات في جهازك."
        private const val TEST_FAILED = "تعذّر جدولة الاختبار. تحقق من إذن المنبّهات."
    }
}
