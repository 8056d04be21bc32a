/*
 * Robolectric Compose tests that drive MainActivity's dashboard. Each test taps rows, fills fields
 * and answers pickers, then checks that every choice reaches the coordinator's status options.
 * Where it applies, a test also checks the alarm time shown on screen or the alarm handed to
 * AlarmManager. The helpers tap, field and pick wrap the gestures each test repeats. alarms and
 * options are getters, so every read sees the latest published status.
 */
package com.prineren.fajralarm

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.media.MediaFormat
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    /**
     * The rule launches MainActivity for each test and gives the onNode lookups used below.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val alarms get() = app.alarms
    /**
     * refresh replaces the whole status object, so a stored reference would go stale; this getter
     * re-reads status.value on each use.
     */
    private val options get() = alarms.status.value.options

    @Before fun setUp() = readyDevice()

    private fun node(text: String, substring: Boolean = false) = compose.onNodeWithText(text, substring)

    private fun SemanticsNodeInteraction.tap() {
        // performScrollTo throws when the node has no scrollable ancestor, so a failure is ignored
        // and the click still happens.
        runCatching { performScrollTo() }
        performClick()
        compose.waitForIdle()
    }

    /**
     * This finds the editable node whose text contains [label] and replaces its whole value, not
     * appending to it.
     */
    private fun field(label: String, value: String) =
        compose.onNode(hasSetTextAction() and hasText(label, substring = true)).performTextReplacement(value)

    /** Answers the document picker that the last tap opened with [file]. */
    private fun pick(file: File) = compose.activityRule.scenario.onActivity {
        // Robolectric records the picker launch. receiveResult feeds the file Uri back as
        // RESULT_OK, as if the person had chosen it.
        val shadow = shadowOf(it)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /**
     * The dashboard's alarm line is rebuilt from the current next slot and formatted in that
     * slot's own zone.
     */
    private fun shownAlarm() = alarms.status.value.next!!.let { "المنبّه ${formatTime(it.alarmAt, it.zone)}" }

    @Test
    fun aPlaceIsChosenFromCitiesCoordinatesOrTheDevice() {
        node("تنبيه الفجر اليومي").tap()
        node("اختيار مدينة").tap()
        node("جدة").tap()
        assertEquals("جدة", options.place!!.label)
        node(shownAlarm()).assertExists()
        // refresh arms DAILY at slot.alarmAt, so the armed trigger must match the time shown in
        // status.
        assertEquals(alarms.status.value.next!!.alarmAt.toEpochMilli(), armed(AlarmKind.DAILY)!!.triggerAtMs)

        node("إدخال إحداثيات").tap()
        node("استخدم الموقع").tap()
        node("أدخل خط عرض", substring = true).assertExists()
        // 95 is outside the -90..90 latitude range that Place requires, so the entry is refused
        // and the hint stays on screen.
        field("خط العرض", "95")
        field("خط الطول", "39.83")
        node("استخدم الموقع").tap()
        node("أدخل خط عرض", substring = true).assertExists()
        field("خط العرض", "21.42")
        node("استخدم الموقع").tap()
        assertEquals(21.42, options.place!!.latitude, 0.0)
        assertEquals(39.83, options.place!!.longitude, 0.0)

        // A coarse permission, an enabled network provider and a last-known fix stamped with the
        // current elapsed realtime let the device-location row take 24.47, 39.61.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 24.47
            longitude = 39.61
            accuracy = 100f
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        node("موقع الجهاز").tap()
        // Place is a data class, so this compares the fixed label of Place.device, both
        // coordinates and a null zone.
        assertEquals(Place.device(24.47, 39.61), options.place)
    }

    @Test
    fun methodOffsetsAndSkippingMoveTheShownAlarm() {
        // update stores the options and calls refresh, so next is computed for riyadh before the
        // first read.
        alarms.update(AlarmOptions(enabled = true, place = riyadh))
        val first = alarms.status.value.next!!
        node("رابطة العالم الإسلامي").tap()
        assertEquals(FajrMethod.WORLD_LEAGUE, options.method)
        val byMethod = alarms.status.value.next!!
        node(shownAlarm()).assertExists()
        assertEquals(true, byMethod.alarmAt != first.alarmAt)

        node("+5 د").tap()
        assertEquals(5, options.offsetMinutes)
        // A general offset of +5 moves the alarm exactly five minutes past the alarm computed by
        // the method alone.
        assertEquals(byMethod.alarmAt.plus(Duration.ofMinutes(5)), alarms.status.value.next!!.alarmAt)
        node(shownAlarm()).assertExists()

        // The weekday row is found by the Arabic full name of the next alarm's day.
        val weekday = byMethod.day.dayOfWeek.getDisplayName(java.time.format.TextStyle.FULL, java.util.Locale.forLanguageTag("ar"))
        node(weekday).tap()
        field("عدد الدقائق", "20")
        node("قبل الفجر").tap()
        node("حفظ").tap()
        assertEquals(-20, options.dayOffsets[byMethod.day.dayOfWeek])
        // The -20 day offset is measured from fajrAt, not from the +5 alarm. With Fajr at 05:00,
        // for example, the alarm becomes 04:40 rather than 04:45, so the day offset stands in for
        // the general one on that weekday.
        assertEquals(byMethod.fajrAt.minus(Duration.ofMinutes(20)), alarms.status.value.next!!.alarmAt)
        // After saving, that weekday's row label starts with the day name followed by " · ".
        node("$weekday · ", substring = true).tap()
        node("استخدم التوقيت العام").tap()
        // Going back to the general timing removes the weekday key rather than storing 0.
        assertEquals(emptyMap<Any, Any>(), options.dayOffsets)

        node("تخطّي الموعد القادم").tap()
        node("تخطّي الموعد").tap()
        assertEquals(byMethod.day, options.skippedDay)
        // A skipped day is recorded as skippedDay, and the next slot moves to the following day.
        assertEquals(byMethod.day.plusDays(1), alarms.status.value.next!!.day)
        node("التراجع عن التخطّي").tap()
        assertNull(options.skippedDay)
    }

    @Test
    fun aMosqueCalendarIsImportedRefusedWithItsLineAndDropped() {
        // Tomorrow in the device zone, so the imported row lies ahead of now and can become the
        // next alarm.
        val day = LocalDate.now(ZoneId.systemDefault()).plusDays(1)
        val bad = File(app.cacheDir, "bad.csv").apply { writeText("date,fajr\n$day,5am\n") }
        node("استيراد تقويم المسجد (CSV)").tap()
        pick(bad)
        // The import runs off the main thread. waitUntil polls for up to 5 seconds, and
        // runCatching turns a failed assertExists into false.
        compose.waitUntil(5_000) { runCatching { node("السطر 2", substring = true).assertExists() }.isSuccess }
        node("حسنًا").tap()

        val good = File(app.cacheDir, "mosque.csv").apply { writeText("date,fajr\n$day,05:01\n") }
        node("استيراد تقويم المسجد (CSV)").tap()
        pick(good)
        // idle() runs the pending work before each check of whether the calendar was saved.
        compose.waitUntil(5_000) { idle().let { options.calendar != null } }
        node("حسنًا").tap()
        val next = alarms.status.value.next!!
        assertEquals(day, next.day)
        // The calendar time 05:01 must come back unchanged when fajrAt is read in the slot's own
        // zone.
        assertEquals("05:01", next.fajrAt.atZone(next.zone).toLocalTime().toString())
        node("من تقويم ${next.calendarName}").assertExists()

        node("التقويم المستخدم", substring = true).tap()
        node("العودة إلى حساب الموقع").tap()
        assertNull(options.calendar)
    }

    @Test
    fun voicesAreChosenPreviewedAndImported() {
        node(AlarmVoice.JERUSALEM.title).tap()
        assertEquals(AlarmVoice.JERUSALEM, options.voice)

        val audio = app.getSystemService(AudioManager::class.java)!!
        // The alarm stream starts at 1. The preview raises it to the maximum, and stopping the
        // preview brings it back to 1.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0)
        compose.onNodeWithContentDescription("معاينة ${AlarmVoice.MAKKAH.title}").tap()
        idle()
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM))
        compose.onNodeWithContentDescription("إيقاف المعاينة").tap()
        compose.onNodeWithContentDescription("معاينة ${AlarmVoice.MAKKAH.title}").assertExists()
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM))

        node("اختيار ملف صوتي").tap()
        // A zero-byte file is refused with an error dialog that must be closed before the next
        // pick.
        pick(File(app.cacheDir, "empty.mp3").apply { writeBytes(ByteArray(0)) })
        compose.waitUntil(5_000) { runCatching { node("الملف فارغ.").assertExists() }.isSuccess }
        node("حسنًا").tap()

        // Robolectric's extractor maps every file descriptor to "picked", which has one mpeg audio
        // track, so the non-empty file is read as valid audio.
        DataSource.setFileDescriptorTransform { _, _ -> "picked" }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("picked"), MediaFormat.createAudioFormat("audio/mpeg", 44_100, 1), ByteArray(8))
        node("اختيار ملف صوتي").tap()
        pick(File(app.cacheDir, "adhan.mp3").apply { writeBytes(ByteArray(64) { 1 }) })
        compose.waitUntil(5_000) { idle().let { options.voice == AlarmVoice.CUSTOM } }
        node("الأذان المختار").assertExists()
        assertNotNull(app.audioFiles.source(AlarmVoice.CUSTOM))
    }

    @Test
    fun volumeSnoozeAndVibrateAreSaved() {
        node("مستوى صوت الأذان", substring = true).tap()
        field("يبدأ الأذان", "40")
        field("يرتفع إلى الصوت الكامل", "60")
        field("صوت منبّهات الجهاز", "80")
        node("حفظ").tap()
        assertEquals(AlarmVolume(40, 60, 80), options.volume)

        node("الغفوة متوقفة").tap()
        field("مدة الغفوة", "10")
        field("عدد مرات الغفوة", "3")
        node("حفظ").tap()
        assertEquals(10, options.snoozeMinutes)
        assertEquals(3, options.snoozeLimit)
        node("الغفوة: 10 دقائق · حتى 3 مرات").assertExists()

        node("الاهتزاز").tap()
        // vibrate defaults to true in AlarmOptions, so one tap turns it off.
        assertFalse(options.vibrate)

        val audio = app.getSystemService(AudioManager::class.java)!!
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 7, 0)
        // The activity's key handler is called directly, and the dashboard is then expected to
        // report the alarm stream at 100%.
        compose.activityRule.scenario.onActivity { it.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)) }
        idle()
        node("صوت منبّهات الجهاز الآن: 100%").assertExists()
    }

    @Test
    fun readinessTestAlarmHistoryAndSources() {
        // With exact alarms denied, the exact-alarms row sends the person to the system request
        // screen.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        node("المنبّهات الدقيقة").tap()
        compose.activityRule.scenario.onActivity {
            assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(it).nextStartedActivity.action)
        }
        node("إعدادات الصوت").tap()
        compose.activityRule.scenario.onActivity {
            assertEquals(Settings.ACTION_SOUND_SETTINGS, shadowOf(it).nextStartedActivity.action)
        }

        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // scheduleTest arms TEST 30 seconds ahead, and the label shows that trigger time in the
        // device zone.
        node("جرّب بعد 30 ثانية").tap()
        val test = armed(AlarmKind.TEST)!!
        node("الاختبار عند ${formatTime(java.time.Instant.ofEpochMilli(test.triggerAtMs), ZoneId.systemDefault())}").assertExists()
        node("إلغاء الاختبار").tap()
        // cancelTest cancels the broadcast PendingIntent and clears the pending TEST alarm, so
        // nothing of that kind stays armed.
        assertNull(armed(AlarmKind.TEST))

        alarms.update(options.copy(stopMode = StopMode.DIRECT))
        alarms.scheduleTest()
        fire(AlarmKind.TEST)
        alarms.dismiss(alarms.ring.value!!.id)
        // After dismiss, history holds a row labelled with the TEST kind followed by " · ".
        node("${AlarmKind.TEST.label} · ", substring = true).assertExists()

        compose.onNodeWithContentDescription("مصادر الأصوات").tap()
        node("مصدر أذان الحرم المكي وترخيصه").tap()
        node("adhan_makkah", substring = true).assertExists()
        node("Adhan", substring = true).assertExists()
        node("تم").tap()
        node("مصادر الأصوات والحساب").assertDoesNotExist()
    }
}
