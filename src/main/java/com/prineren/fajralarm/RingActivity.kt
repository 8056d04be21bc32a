/*
 * Shows the full-screen ringing alarm and decides how the user may stop it. RingActivity reads the
 * current ring session and status from fajrApp.alarms, closes itself once no session is active,
 * and passes RingScreen the session, an optional saved QR setup, camera permission and test-result
 * flags. RingScreen turns the session's stop mode into one of four ways to stop: a direct stop, a
 * math question, a shown code, or a QR scan with a typed backup code. Typed input is checked with
 * WakeChallenge. Stop, snooze and test-save actions go through callbacks that return a Boolean,
 * and a false result becomes an on-screen error.
 */
package com.prineren.fajralarm

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.Instant
import java.time.ZoneId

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
        // Routes the hardware volume keys to the alarm stream while this screen is in front, so
        // they change the level of the ringing sound.
        volumeControlStream = AudioManager.STREAM_ALARM

        // With no active session there is nothing to show, so the activity closes before any
        // content is set.
        if (fajrApp.alarms.ring.value == null) {
            finish()
            return
        }

        setContent {
            // Both flows are collected here, so the screen recomposes when the session ends or the
            // history changes.
            val session by fajrApp.alarms.ring.collectAsStateWithLifecycle()
            val status by fajrApp.alarms.status.collectAsStateWithLifecycle()
            // The session can turn null while the screen is open, for example after a stop from
            // elsewhere. The activity then finishes from an effect, because finish() should not be
            // called directly during composition.
            val current = session ?: run {
                LaunchedEffect(Unit) { finish() }
                return@setContent
            }
            FajrTheme {
                // Keying on the session id discards all remembered and saved UI state when a new
                // session replaces the current one. This clears typed input, errors and the
                // scanner flag.
                key(current.id) {
                    // A QR setup is only looked up in QR mode, so for any other mode wake is null
                    // and RingScreen never offers scanning.
                    val wake = remember(current.stopMode) {
                        fajrApp.alarms.qrSetup().takeIf { current.stopMode == StopMode.QR }
                    }
                    // The "heard it" button is only offered when this session already has a
                    // history entry with a played time.
                    val alreadyHeard = status.history.any { it.id == current.id && it.playedAt != null }
                    // The test counts as saved once the last heard time is at or after this
                    // session's start. A null time becomes 0, so with startedAt = 1000 a null
                    // gives false and 1500 gives true.
                    val heardNow = (status.lastHeardAt ?: 0L) >= current.startedAt
                    // The camera permission is checked again on each recomposition, so a
                    // permission granted after the screen opened is picked up.
                    val hasCamera = checkSelfPermission(Manifest.permission.CAMERA) ==
                        PackageManager.PERMISSION_GRANTED
                    RingScreen(
                        session = current,
                        qr = wake,
                        showTestButton = alreadyHeard,
                        testSaved = heardNow,
                        cameraAvailable = hasCamera,
                        onSaveTest = { fajrApp.alarms.confirmTestHeard(current.id) },
                        onSnooze = { fajrApp.alarms.snooze(current.id) },
                        onStop = { fajrApp.alarms.dismiss(current.id) },
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Called on every return to the foreground, but skipped while the activity is already
        // finishing, so a closing screen does not restart audio.
        if (!isFinishing) fajrApp.alarms.ensureAudio()
    }
}

/**
 * Chooses the stop UI from the session's stop mode and the presence of a saved QR. All outcomes
 * are reported through the three Boolean callbacks.
 */
@Composable
private fun RingScreen(
    session: RingSession,
    qr: WakeQr?,
    showTestButton: Boolean,
    testSaved: Boolean,
    cameraAvailable: Boolean,
    onSaveTest: () -> Boolean,
    onSnooze: () -> Boolean,
    onStop: () -> Boolean,
) {
    var input by rememberSaveable { mutableStateOf("") }
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    // The scanner flag uses plain remember rather than rememberSaveable, so an activity recreation
    // always returns to the main screen.
    var showQrScanner by remember { mutableStateOf(false) }
    var cameraUnavailable by rememberSaveable { mutableStateOf(false) }
    // The question and code are derived from the session id. They therefore stay the same across
    // recompositions and recreation of the same session.
    val question = remember { WakeChallenge.question(session.id) }
    val code = remember { WakeChallenge.code(session.id) }
    // QR mode without a saved QR falls back to the math question
    val usesQuestion = session.stopMode == StopMode.MATH ||
        (session.stopMode == StopMode.QR && qr == null)
    val isDirect = session.stopMode == StopMode.DIRECT
    // In the math case the prompt is shown, not the answer. In the code case the digits to type
    // are shown as they are.
    val expectedDigits = if (usesQuestion) question.prompt else code.toString()
    // Both the typed-input path and a successful QR scan end here. A false return from onStop
    // leaves the alarm running and shows a retry message.
    fun stop() {
        if (!onStop()) error = "تعذّر إيقاف المنبّه. أعد المحاولة."
    }
    // Direct mode accepts without input. With a saved QR, only a 6-digit match against the backup
    // code is accepted. The math case has no length check. Any other mode needs exactly 4 digits
    // matching the code, so "12345" fails there even if it starts with the code.
    fun submit() {
        val valid = isDirect || (qr?.let {
            input.length == 6 && WakeChallenge.matches(input, it.backupCode)
        } ?: if (usesQuestion) WakeChallenge.matches(input, question.answer)
        else input.length == 4 && WakeChallenge.matches(input, code))
        if (!valid) {
            error = if (usesQuestion) "الإجابة غير صحيحة. جرّب مرة أخرى."
            else "الرمز غير صحيح. جرّب مرة أخرى."
            return
        }
        stop()
    }

    // The scanner replaces the whole screen. A detected token closes it and goes straight to
    // stop(), while closing it returns to the buttons.
    if (showQrScanner && qr != null) {
        WakeQrScanner(
            token = qr.token,
            onClose = { showQrScanner = false },
            onDetected = {
                showQrScanner = false
                stop()
            },
        )
        return
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Panel, Night, Night)))
            .safeDrawingPadding(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier
                .widthIn(max = 480.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Surface(
                shape = CircleShape,
                color = MaterialTheme.colorScheme.primaryContainer,
                content = ComposableSingletonsRingActivityKt.accessAlarmIcon,
            )
            Text(
                session.kind.label,
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.onBackground,
            )
            Text(
                formatTime(Instant.ofEpochMilli(session.startedAt), ZoneId.systemDefault()),
                style = MaterialTheme.typography.displayMedium.copy(textDirection = TextDirection.Ltr),
                color = Gold,
                fontWeight = FontWeight.Bold,
            )
            // Without camera permission the QR button does not open the scanner. It switches to
            // backup-code entry and shows why.
            if (qr != null) {
                Button(
                    onClick = {
                        if (cameraAvailable) showQrScanner = true
                        else {
                            cameraUnavailable = true
                            error = "الكاميرا غير متاحة. أدخل الرمز الاحتياطي."
                        }
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                ) { Text("إيقاف عبر QR") }
                // The backup-code link hides once backup entry is active, because the card below
                // then shows the input field.
                if (!cameraUnavailable) TextButton(
                    onClick = { cameraUnavailable = true },
                ) { Text("استخدام الرمز الاحتياطي") }
            }
            // The input card appears in every non-direct mode except QR while scanning is still
            // possible.
            if (!isDirect && (qr == null || cameraUnavailable)) {
                Card(
                    shape = RoundedCornerShape(24.dp),
                    colors = CardDefaults.cardColors(containerColor = Panel),
                ) {
                    Column(
                        Modifier.fillMaxWidth().padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            if (qr != null) "اكتب الرمز الاحتياطي المحفوظ"
                            else if (usesQuestion) "حل المسألة لإيقاف الأذان" else "اكتب الرمز الظاهر",
                            color = SoftText,
                        )
                        // The backup code is never shown, because the user must supply it. Only
                        // the question or generated code is displayed.
                        if (qr == null) Text(
                            expectedDigits,
                            style = MaterialTheme.typography.headlineMedium.copy(textDirection = TextDirection.Ltr),
                            fontWeight = FontWeight.Bold,
                        )
                        // Input keeps digits only and is capped at 6, the longest accepted length.
                        // Any edit clears the last error.
                        OutlinedTextField(
                            value = input,
                            onValueChange = { input = it.filter(Char::isDigit).take(6); error = null },
                            modifier = Modifier.fillMaxWidth(),
                            textStyle = MaterialTheme.typography.headlineSmall.copy(
                                textAlign = TextAlign.Center,
                                textDirection = TextDirection.Ltr,
                            ),
                            label = { Text(
                                if (usesQuestion) "الإجابة" else if (qr != null) "الرمز الاحتياطي" else "الرمز"
                            ) },
                            isError = error != null,
                            supportingText = error?.let { { Text(it) } },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Number,
                                imeAction = ImeAction.Done,
                            ),
                            keyboardActions = KeyboardActions(onDone = {
                                if (input.isNotEmpty()) submit()
                            }),
                        )
                    }
                }
            }
            // Shown in the same cases as the input card, plus direct mode, where it is always
            // enabled and stops without input.
            if (qr == null || cameraUnavailable) Button(
                onClick = { submit() },
                enabled = isDirect || input.isNotEmpty(),
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
            ) { Text("إيقاف المنبّه") }
            // Snooze is offered only while both the snooze length and the remaining count are
            // positive.
            if (session.snoozeMinutes > 0 && session.snoozesRemaining > 0) {
                OutlinedButton(
                    onClick = {
                        if (!onSnooze()) error = "تعذّر ضبط الغفوة."
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("غفوة · ${snoozeDurationLabel(session.snoozeMinutes)} · المتبقي ${session.snoozesRemaining}")
                }
            }
            // After a successful save the button stays visible but disabled, and its label changes
            // to confirm the save.
            if (session.kind == AlarmKind.TEST && showTestButton) {
                OutlinedButton(
                    onClick = { if (!onSaveTest()) error = "تعذّر حفظ نتيجة الاختبار." },
                    enabled = !testSaved,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(if (testSaved) "تم حفظ نتيجة الاختبار" else "سمعته")
                }
            }
            // This condition is the exact opposite of the card condition. Errors appear here only
            // when no input field exists to show them as supporting text.
            if ((isDirect || (qr != null && !cameraUnavailable)) && error != null) Text(
                error.orEmpty(),
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}
