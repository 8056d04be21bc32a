/*
 * Robolectric Compose tests of the QR stop mode. Pairing in the dashboard shows a setup that stays
 * the same when reopened. It can be saved as a PNG through the document picker, and it sets the
 * stop mode only when enabled. While a ring is active without camera access, the backup code stops
 * it. With the camera granted, the scanner opens and going back leaves the ring running.
 */
package com.prineren.fajralarm

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QrTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val alarms get() = app.alarms

    @Before fun setUp() = readyDevice()

    private fun tap(text: String) {
        compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    @Test
    fun choosingQrPairsShowsTheCodeAndEnablesTheMode() {
        // Choosing QR first opens the pairing dialog. Closing it without enabling leaves stopMode
        // at its default, MATH.
        tap(StopMode.QR.label)
        val wake = alarms.qrSetup()!!
        compose.onNodeWithText("إيقاف المنبّه بمسح رمز").assertExists()
        compose.onNodeWithText("${wake.backupCode}").assertExists()
        compose.onNodeWithText("السماح بالكاميرا").assertExists()
        tap("إغلاق")
        assertEquals(StopMode.MATH, alarms.status.value.options.stopMode)

        tap(StopMode.QR.label)
        // Reopening reuses the stored setup instead of creating a new code.
        assertEquals(wake, alarms.qrSetup())
        tap("حفظ صورة الرمز")
        val png = File(app.cacheDir, "code.png")
        compose.activityRule.scenario.onActivity {
            val shadow = shadowOf(it)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        }
        // The saved file must begin with the standard PNG signature.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), png.readBytes().copyOf(4))
        tap("تفعيل المسح")
        assertEquals(StopMode.QR, alarms.status.value.options.stopMode)
    }

    @Test
    fun aQrRingStopsByTheBackupCodeAndTheScannerReturns() {
        // The setup is created before the ring, so the session has a backup code to check against.
        val wake = alarms.createQrSetup()!!
        alarms.update(AlarmOptions(enabled = true, place = riyadh, stopMode = StopMode.QR))
        fire(AlarmKind.DAILY)
        val ring = ActivityScenario.launch(RingActivity::class.java)

        tap("إيقاف عبر QR")
        // Without CAMERA permission the screen falls back to asking for the backup code.
        compose.onNodeWithText("الكاميرا غير متاحة. أدخل الرمز الاحتياطي.").assertExists()
        // 123 is expected not to match, so the ring must survive the refusal.
        compose.onNode(hasSetTextAction()).performTextInput("123")
        tap("إيقاف المنبّه")
        compose.onNodeWithText("الرمز غير صحيح. جرّب مرة أخرى.").assertExists()
        compose.onNode(hasSetTextAction()).performTextReplacement("${wake.backupCode}")
        tap("إيقاف المنبّه")
        assertNull(alarms.ring.value)
        ring.close()

        // Once CAMERA is granted, the scanner opens, and "back" returns to the stop choice with
        // the session still active.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        alarms.scheduleTest()
        fire(AlarmKind.TEST)
        ActivityScenario.launch(RingActivity::class.java)
        tap("إيقاف عبر QR")
        compose.onNodeWithText("امسح رمز الإيقاف").assertExists()
        tap("رجوع")
        compose.onNodeWithText("إيقاف عبر QR").assertExists()
        assertNotNull(alarms.ring.value)
    }
}
