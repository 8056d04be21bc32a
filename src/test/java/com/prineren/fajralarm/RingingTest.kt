/*
 * Robolectric tests of what happens once an alarm fires. They cover the foreground service and its
 * full-screen notification, the alarm stream raised and then restored, each stop mode and snooze
 * with its count. They also cover the test-heard record, a delivery with a stale id, and the
 * PlaybackRamp curve. createEmptyComposeRule is used because each ring screen is launched through
 * ActivityScenario.
 */
package com.prineren.fajralarm

import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RingingTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val alarms get() = app.alarms
    private val audio get() = app.getSystemService(AudioManager::class.java)

    @Before fun setUp() = readyDevice()

    /**
     * The ring screen is kept so the snooze test can close it before firing the snooze alarm.
     */
    private var screen: ActivityScenario<RingActivity>? = null

    /** Arms the daily alarm with [options], fires it and opens the ring screen. */
    private fun ring(options: AlarmOptions): RingService {
        // enabled and riyadh are forced, so a DAILY alarm is armed whatever options the test
        // passes.
        alarms.update(options.copy(enabled = true, place = riyadh))
        fire(AlarmKind.DAILY)
        return startRingService().also { screen = ActivityScenario.launch(RingActivity::class.java) }
    }

    @Test
    fun theDailyAlarmRingsInTheForegroundAndArmsTheNextDay() {
        alarms.update(AlarmOptions(enabled = true, place = riyadh))
        val first = alarms.status.value.next!!
        fire(AlarmKind.DAILY)
        val session = alarms.ring.value!!
        assertEquals(AlarmKind.DAILY, session.kind)
        // delivered copies the pending alarm's atMillis into scheduledAt, so it equals the time
        // armed for the next slot.
        assertEquals(first.alarmAt.toEpochMilli(), session.scheduledAt)

        val service = startRingService()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(AlarmNotifications.CHANNEL, notification.channelId)
        assertEquals(RingActivity::class.java.name, shadowOf(notification.fullScreenIntent).savedIntent.component!!.className)
        // A history entry gains playedAt once RingService reports its first playback.
        assertNotNull(alarms.status.value.history.single { it.id == session.id }.playedAt)
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM))

        // delivered consumes the alarm as handled, so refresh computes and arms the slot on the
        // following day.
        assertEquals(first.day.plusDays(1), alarms.status.value.next!!.day)
        assertEquals(alarms.status.value.next!!.alarmAt.toEpochMilli(), armed(AlarmKind.DAILY)!!.triggerAtMs)
    }

    @Test
    fun theRightSumStopsTheAlarmAndAWrongOneIsRefused() {
        // Level 2 is set first so the restore after onDestroy can be told apart from the maximum
        // used while ringing.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0)
        val service = ring(AlarmOptions(stopMode = StopMode.MATH))
        val session = alarms.ring.value!!
        // The question is derived from the session id, so the test can work out the same answer as
        // the ring screen.
        val question = WakeChallenge.question(session.id)
        compose.onNodeWithText(question.prompt).assertExists()
        // answer + 1 can never be the answer, so this entry must be refused.
        compose.onNode(hasSetTextAction()).performTextInput("${question.answer + 1}")
        compose.onNodeWithText("إيقاف المنبّه").performClick()
        compose.onNodeWithText("الإجابة غير صحيحة. جرّب مرة أخرى.").assertExists()
        assertNotNull(alarms.ring.value)

        compose.onNode(hasSetTextAction()).performTextReplacement("${question.answer}")
        compose.onNodeWithText("إيقاف المنبّه").performClick()
        compose.waitForIdle()
        assertNull(alarms.ring.value)
        assertNotNull(alarms.status.value.history.single { it.id == session.id }.stoppedAt)
        assertTrue(shadowOf(service).isStoppedBySelf)
        service.onDestroy()
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM))
    }

    @Test
    fun theCodeModeStopsWithTheShownCode() {
        ring(AlarmOptions(stopMode = StopMode.CODE))
        val code = WakeChallenge.code(alarms.ring.value!!.id)
        compose.onNodeWithText("$code").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("$code")
        compose.onNodeWithText("إيقاف المنبّه").performClick()
        compose.waitForIdle()
        assertNull(alarms.ring.value)
    }

    @Test
    fun theDirectModeStopsAtOnce() {
        ring(AlarmOptions(stopMode = StopMode.DIRECT))
        compose.onNodeWithText("إيقاف المنبّه").performClick()
        compose.waitForIdle()
        assertNull(alarms.ring.value)
    }

    @Test
    fun snoozeCarriesTheOptionsAndArmsASnoozeWithOneFewerLeft() {
        // delivered gives a DAILY ring the chosen snoozeLimit because snoozeMinutes is above 0.
        // Here that is 10 minutes with 1 snooze left.
        ring(AlarmOptions(stopMode = StopMode.DIRECT, snoozeMinutes = 10, snoozeLimit = 1, vibrate = false))
        val session = alarms.ring.value!!
        assertEquals(10, session.snoozeMinutes)
        assertEquals(1, session.snoozesRemaining)
        assertFalse(session.vibrate)

        val before = System.currentTimeMillis()
        compose.onNodeWithText("غفوة · 10 دقائق · المتبقي 1").performClick()
        compose.waitForIdle()
        assertNull(alarms.ring.value)
        val snooze = armed(AlarmKind.SNOOZE)!!
        // 10 minutes is 600_000 ms. The 1_000 ms window allows for the time between before and the
        // arming.
        assertTrue(snooze.triggerAtMs - before in 600_000L..601_000L)
        assertEquals(snooze.triggerAtMs, alarms.status.value.history.single { it.id == session.id }.snoozeTo)

        screen!!.close()
        fire(AlarmKind.SNOOZE)
        // The SNOOZE alarm was armed with snoozesRemaining 1 - 1 = 0, and delivered passes that
        // count on.
        assertEquals(0, alarms.ring.value!!.snoozesRemaining)
        ActivityScenario.launch(RingActivity::class.java)
        compose.onNodeWithText("تنبيه الغفوة").assertExists()
        // With no snoozes left, the snooze button and its remaining count are not shown.
        compose.onNodeWithText("المتبقي", substring = true).assertDoesNotExist()
    }

    @Test
    fun hearingATestAlarmIsSaved() {
        alarms.update(AlarmOptions(stopMode = StopMode.DIRECT))
        alarms.scheduleTest()
        fire(AlarmKind.TEST)
        startRingService()
        ActivityScenario.launch(RingActivity::class.java)
        compose.onNodeWithText("سمعته").performClick()
        compose.onNodeWithText("تم حفظ نتيجة الاختبار").assertExists()
        assertNotNull(alarms.status.value.lastHeardAt)
    }

    @Test
    fun aDeliveryWithAStaleIdChangesNothing() {
        alarms.update(AlarmOptions(enabled = true, place = riyadh))
        val daily = armed(AlarmKind.DAILY)!!
        // delivered drops an id that differs from the stored pending one. The broadcast must
        // therefore start no ring, add no history and leave the daily trigger unchanged.
        app.sendBroadcast(Intent(app, DueReceiver::class.java).putExtra("alarmId", "stale").putExtra("kind", "DAILY"))
        idle()
        assertNull(alarms.ring.value)
        assertTrue(alarms.status.value.history.isEmpty())
        assertEquals(daily.triggerAtMs, armed(AlarmKind.DAILY)!!.triggerAtMs)
    }

    @Test
    fun theRampRisesFromTheStartPercentToFullAndScalesWithTheGain() {
        val player = MediaPlayer()
        val ramp = PlaybackRamp(player, AlarmVolume(startPercent = 20, seconds = 10))
        // AlarmVolume(20, 10 s) starts at gain 0.2. The assertions expect a linear rise, so
        // halfway through it reaches 0.2 + 0.8 × 5/10 = 0.6.
        assertEquals(0.2f, shadowOf(player).leftVolume, 0.01f)
        idle(Duration.ofSeconds(5))
        assertEquals(0.6f, shadowOf(player).leftVolume, 0.05f)
        // pause removes the scheduled step, so 20 seconds later the volume still sits at 0.6.
        ramp.pause()
        idle(Duration.ofSeconds(20))
        assertEquals(0.6f, shadowOf(player).leftVolume, 0.05f)
        // applyGain resumes the ramp. Ten more seconds put it past its 10-second length, so full
        // gain 1 × 0.5 leaves the volume at 0.5.
        ramp.applyGain(0.5f)
        idle(Duration.ofSeconds(10))
        assertEquals(0.5f, shadowOf(player).leftVolume, 0.01f)
        ramp.release()
    }
}
