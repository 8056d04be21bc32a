/*
 * Builds the alarm settings screen as one scrolling column of cards, showing the state published
 * by the coordinator's status and ring flows and passing each edit to a callback instead of
 * changing options directly. Local remembered flags open and close the dialogs, which are drawn
 * after the column so they sit above it. Each dialog keeps its own draft fields and only calls
 * onUpdate or another callback when its confirm button is pressed. Small private helpers give
 * every card, chip row, switch, permission row and number field the same layout. Text for button
 * and dialog slots lives in top-level lambda values.
 */
package com.prineren.fajralarm

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AlarmOn
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId
import java.time.format.TextStyle
import kotlin.math.abs

/**
 * Each top-level composable lambda is created once when the file loads, so the same instance is
 * passed to its slot on every recomposition rather than a new lambda per call.
 */
private val soundSourcesIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Info, contentDescription = "مصادر الأصوات")
}

/**
 * The RowScope receiver matches the content slot of Button, so the icon, gap and text line up
 * horizontally inside the button.
 */
private val ringingNowButton: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.AlarmOn, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text("المنبّه يرن الآن · افتح شاشة الإيقاف")
}

private val cityPickLabel: @Composable RowScope.() -> Unit = { Text("اختيار مدينة") }

private val locationPermissionLabel: @Composable RowScope.() -> Unit = { Text("ضبط إذن الموقع") }

private val skipNextAlarmLabel: @Composable RowScope.() -> Unit = { Text("تخطّي الموعد القادم") }

/**
 * The 30-second figure is only displayed text, so changing the test delay elsewhere does not
 * update it.
 */
private val testIn30sLabel: @Composable RowScope.() -> Unit = { Text("جرّب بعد 30 ثانية") }

private val cancelTestLabel: @Composable RowScope.() -> Unit = { Text("إلغاء الاختبار") }

private val enterCoordinatesLabel: @Composable RowScope.() -> Unit = { Text("إدخال إحداثيات") }

private val skipAlarmLabel: @Composable RowScope.() -> Unit = { Text("تخطّي الموعد") }

private val cancelLabel: @Composable RowScope.() -> Unit = { Text("إلغاء") }

/**
 * A plain no-receiver lambda because it fills AlertDialog's text slot, not a button's RowScope
 * content.
 */
private val stopCodeSetupError: @Composable () -> Unit = { Text("تعذّر إعداد رمز الإيقاف.") }

/**
 * Same text as okMessageLabel but kept as its own value; one belongs to the pairing-failure dialog
 * and the other to the general message dialog.
 */
private val okPairingErrorLabel: @Composable RowScope.() -> Unit = { Text("حسنًا") }

private val okMessageLabel: @Composable RowScope.() -> Unit = { Text("حسنًا") }

private val saveDayOffsetLabel: @Composable RowScope.() -> Unit = { Text("حفظ") }

private val cancelDayOffsetLabel: @Composable RowScope.() -> Unit = { Text("إلغاء") }

/**
 * Used as the label slot of the day-offset field, while minuteRangeHint fills its supportingText
 * slot below the field.
 */
private val minutesCountLabel: @Composable () -> Unit = { Text("عدد الدقائق") }

private val minuteRangeHint: @Composable () -> Unit = { Text("من 1 إلى 60 دقيقة") }

private val useGlobalOffsetLabel: @Composable RowScope.() -> Unit = { Text("استخدم التوقيت العام") }

private val saveVolumeLabel: @Composable RowScope.() -> Unit = { Text("حفظ") }

private val cancelVolumeLabel: @Composable RowScope.() -> Unit = { Text("إلغاء") }

private val adhanVolumeTitle: @Composable () -> Unit = { Text("مستوى صوت الأذان") }

private val saveSnoozeLabel: @Composable RowScope.() -> Unit = { Text("حفظ") }

private val cancelSnoozeLabel: @Composable RowScope.() -> Unit = { Text("إلغاء") }

private val snoozeSetupTitle: @Composable () -> Unit = { Text("إعداد الغفوة") }

private val backToLocationCalculationLabel: @Composable RowScope.() -> Unit = { Text("العودة إلى حساب الموقع") }

private val closeLabel: @Composable RowScope.() -> Unit = { Text("إغلاق") }

private val coordinatesTitle: @Composable () -> Unit = { Text("إحداثيات الموقع") }

private val latitudeExample: @Composable () -> Unit = { Text("خط العرض · مثال 24.71") }

private val longitudeExample: @Composable () -> Unit = { Text("خط الطول · مثال 46.68") }

private val useLocationLabel: @Composable RowScope.() -> Unit = { Text("استخدم الموقع") }

private val cancelCoordinatesLabel: @Composable RowScope.() -> Unit = { Text("إلغاء") }

private val soundSourcesAndCalculationTitle: @Composable () -> Unit = { Text("مصادر الأصوات والحساب") }

private val makkahAdhanSourceLabel: @Composable RowScope.() -> Unit = {
    Text("مصدر أذان الحرم المكي وترخيصه")
}

private val madinahAdhanSourceLabel: @Composable RowScope.() -> Unit = {
    Text("مصدر أذان المسجد النبوي وترخيصه")
}

private val jerusalemAdhanSourceLabel: @Composable RowScope.() -> Unit = {
    Text("مصدر أذان القدس وترخيصه")
}

private val fajrRecordingSourceLabel: @Composable RowScope.() -> Unit = {
    Text("مصدر تسجيل الفجر وترخيصه")
}

private val doneLabel: @Composable RowScope.() -> Unit = { Text("تم") }

/**
 * The whole settings screen. It reads the coordinator's status and ring, and hands every change
 * to the callbacks MainActivity gives it.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AlarmDashboard(
    coordinator: AlarmCoordinator,
    message: String?,
    onDismissMessage: () -> Unit,
    locating: Boolean,
    importing: Boolean,
    customLabel: String?,
    previewing: AlarmVoice?,
    alarmStreamPercent: Int,
    batterySaver: Boolean,
    dndWarning: String?,
    loadingCalendar: Boolean,
    onEnabled: (Boolean) -> Unit,
    onLocate: () -> Unit,
    onPlace: (Place) -> Unit,
    onMethod: (FajrMethod) -> Unit,
    onOffset: (Int) -> Unit,
    onUpdate: ((AlarmOptions) -> AlarmOptions) -> Unit,
    onPickCalendar: () -> Unit,
    onRefreshTime: (LocationRefreshTime) -> Unit,
    onBackgroundLocation: () -> Unit,
    onVoice: (AlarmVoice) -> Unit,
    onPreview: (AlarmVoice) -> Unit,
    onVolume: (AlarmVolume) -> Unit,
    onPickAudio: () -> Unit,
    onStopMode: (StopMode) -> Unit,
    onVibrate: (Boolean) -> Unit,
    onExactSettings: () -> Unit,
    onNotifications: () -> Unit,
    onFullScreenSettings: () -> Unit,
    onSoundSettings: () -> Unit,
    onAppSettings: () -> Unit,
    onTest: () -> Unit,
    onCancelTest: () -> Unit,
    onOpenRinging: () -> Unit,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // new value recomposes the screen.
    val status by coordinator.status.collectAsStateWithLifecycle()
    val ring by coordinator.ring.collectAsStateWithLifecycle()
    // Every section reads this snapshot. A change only shows up after a callback alters the
    // coordinator's status and a new value is emitted.
    val options = status.options
    // The zone is read on each recomposition. time and day format epoch milliseconds in the device
    // zone, while the next-alarm lines use the zone carried by next.
    val zone = ZoneId.systemDefault()
    fun time(at: Long) = formatTime(Instant.ofEpochMilli(at), zone)
    fun day(at: Long) = formatDate(Instant.ofEpochMilli(at).atZone(zone).toLocalDate())

    // Each flag below opens one dialog further down. remember keeps them across recompositions but
    // not across activity recreation.
    var showSources by remember { mutableStateOf(false) }
    var showCities by remember { mutableStateOf(false) }
    var showCoordinates by remember { mutableStateOf(false) }
    var confirmSkip by remember { mutableStateOf(false) }
    // Null means the day editor is closed; otherwise it holds the weekday whose override is being
    // edited.
    var editingDay by remember { mutableStateOf<DayOfWeek?>(null) }
    var showVolume by remember { mutableStateOf(false) }
    var showSnooze by remember { mutableStateOf(false) }
    var showCalendar by remember { mutableStateOf(false) }
    // A non-null value shows the WakeQrPairing dialog. pairingFailed shows the error dialog when
    // no setup could be obtained.
    var pairing by remember { mutableStateOf<WakeQr?>(null) }
    var pairingFailed by remember { mutableStateOf(false) }

    // Modifier order matters here: the background is applied before safeDrawingPadding, so it also
    // fills the system-bar areas. Padding is applied after verticalScroll, so it scrolls with the
    // content.
    Column(
        Modifier
            .fillMaxSize()
            .background(Night)
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Head: the next Fajr and the daily switch.
        Section("منبّه الفجر", action = { IconButton(onClick = { showSources = true }, content = soundSourcesIcon) }) {
            val next = status.next
            // When the status has no next alarm, a hint replaces the date and times.
            if (next == null) {
                Text("اختر موقعًا أو تقويمًا لحساب موعد الفجر.", color = SoftText)
            } else {
                Text(formatDate(next.day), color = SoftText)
                // The alarm and Fajr times are formatted in next.zone, so they can differ from the
                // device-zone times used elsewhere on this screen.
                Text(
                    "المنبّه ${formatTime(next.alarmAt, next.zone)}",
                    style = MaterialTheme.typography.headlineMedium,
                    color = Gold,
                    fontWeight = FontWeight.Bold,
                )
                Text("الفجر ${formatTime(next.fajrAt, next.zone)}", color = SoftText)
                next.calendarName?.let { Text("من تقويم $it", color = SoftText) }
            }
            LabeledSwitch("تنبيه الفجر اليومي", options.enabled, onEnabled)
            // The same dailyArmed flag picks both the sentence and its colour.
            Text(if (status.dailyArmed) "المنبّه مضبوط." else "المنبّه غير مضبوط.", color = if (status.dailyArmed) Ready else SoftText)
            status.snoozeAt?.let { Text("الغفوة حتى ${time(it)}", color = SoftText) }
            // Shown only while the coordinator reports a ring in progress.
            if (ring != null) Button(onClick = onOpenRinging, modifier = Modifier.fillMaxWidth(), content = ringingNowButton)
        }

        // Place and its daily refresh.
        Section("الموقع") {
            Text(options.place?.label ?: "لم يُختر موقع بعد.")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The Box anchors the DropdownMenu to the city button so the menu opens next to
                // it.
                Box {
                    OutlinedButton(onClick = { showCities = true }, content = cityPickLabel)
                    DropdownMenu(expanded = showCities, onDismissRequest = { showCities = false }) {
                        // The menu closes before onPlace runs, and each saudiCities entry is
                        // passed to onPlace as it stands.
                        saudiCities.forEach { city ->
                            DropdownMenuItem(text = { Text(city.label) }, onClick = {
                                showCities = false
                                onPlace(city)
                            })
                        }
                    }
                }
                OutlinedButton(onClick = { showCoordinates = true }, content = enterCoordinatesLabel)
                // Disabled while locating, and a small spinner replaces the label, so a second
                // lookup cannot start.
                OutlinedButton(onClick = onLocate, enabled = !locating) {
                    if (locating) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    else Text("موقع الجهاز")
                }
            }
            Text("تحديث موقع الجهاز يوميًا", color = SoftText)
            Choices(LocationRefreshTime.entries, options.refreshTime, LocationRefreshTime::label, onRefreshTime)
            // Shown only when background location is not allowed.
            if (!status.backgroundLocationAllowed) OutlinedButton(onClick = onBackgroundLocation, content = locationPermissionLabel)
            status.nextLocationAt?.let { Text("التحديث القادم: ${day(it)} ${time(it)}", color = SoftText) }
            // A value of zero or less is treated as never updated, and the line is hidden.
            if (status.lastLocationAt > 0) Text("آخر تحديث: ${day(status.lastLocationAt)} ${time(status.lastLocationAt)}", color = SoftText)
        }

        // Calculation and the mosque calendar.
        Section("الحساب") {
            Choices(FajrMethod.entries, options.method, FajrMethod::label, onMethod)
            Text("فرق المنبّه عن الفجر: ${offsetLabel(options.offsetMinutes)}")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each press moves the offset by 5 minutes and clamps it to ±MAX_OFFSET. For
                // example, at -(MAX_OFFSET − 3) a press of −5 gives -MAX_OFFSET, not a value
                // beyond it.
                OutlinedButton(onClick = { onOffset((options.offsetMinutes - 5).coerceAtLeast(-FajrTimes.MAX_OFFSET)) }) { Text("−5 د") }
                OutlinedButton(onClick = { onOffset((options.offsetMinutes + 5).coerceAtMost(FajrTimes.MAX_OFFSET)) }) { Text("+5 د") }
            }
            Text("فرق خاص ببعض الأيام", color = SoftText)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per weekday. A chip is selected when dayOffsets holds an override for
                // that day, and its label then appends that offset.
                DayOfWeek.entries.forEach { weekday ->
                    val offset = options.dayOffsets[weekday]
                    FilterChip(
                        selected = offset != null,
                        onClick = { editingDay = weekday },
                        label = { Text(weekday.getDisplayName(TextStyle.FULL, arabic) + (offset?.let { " · ${offsetLabel(it)}" } ?: "")) },
                    )
                }
            }
            val skipped = options.skippedDay
            // Only one day can be skipped at a time. While one is set, the skip button is swapped
            // for an undo that clears skippedDay through onUpdate.
            if (skipped != null) {
                Text("سيُتخطّى موعد ${formatDate(skipped)}.", color = SoftText)
                TextButton(onClick = { onUpdate { it.copy(skippedDay = null) } }) { Text("التراجع عن التخطّي") }
            } else {
                // Disabled when there is no next alarm, because the confirm dialog takes its day
                // from status.next.
                OutlinedButton(onClick = { confirmSkip = true }, enabled = status.next != null, content = skipNextAlarmLabel)
            }
            val calendar = options.calendar
            OutlinedButton(onClick = onPickCalendar, enabled = !loadingCalendar) {
                if (loadingCalendar) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                else Text("استيراد تقويم المسجد (CSV)")
            }
            // Appears only once a calendar is in use, and opens its summary dialog.
            if (calendar != null) TextButton(onClick = { showCalendar = true }) { Text("التقويم المستخدم: ${calendar.name}") }
        }

        // Sound and its ramp.
        Section("الصوت") {
            AlarmVoice.entries.forEach { voice ->
                val available = voice != AlarmVoice.CUSTOM || customLabel != null
                Row(
                    Modifier.selectable(options.voice == voice, available, Role.RadioButton) { onVoice(voice) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = options.voice == voice, onClick = null, enabled = available)
                    Text(
                        if (voice == AlarmVoice.CUSTOM && customLabel != null) customLabel else voice.title,
                        Modifier.weight(1f),
                    )
                    // Unavailable voices get no preview button. The icon shows Stop for the voice
                    // being previewed, but onPreview is called either way and the caller decides
                    // whether to start or stop.
                    if (available) IconButton(onClick = { onPreview(voice) }) {
                        Icon(
                            if (previewing == voice) Icons.Default.Stop else Icons.Default.PlayArrow,
                            contentDescription = if (previewing == voice) "إيقاف المعاينة" else "معاينة ${voice.title}",
                        )
                    }
                }
            }
            OutlinedButton(onClick = onPickAudio, enabled = !importing) {
                if (importing) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                else Text("اختيار ملف صوتي")
            }
            TextButton(onClick = { showVolume = true }) {
                // This line always reads up to 100%; targetPercent is not shown here, only in the
                // volume dialog.
                Text("مستوى صوت الأذان: من ${options.volume.startPercent}% إلى 100% خلال ${options.volume.seconds} ثانية")
            }
            Text("صوت منبّهات الجهاز الآن: $alarmStreamPercent%", color = SoftText)
        }

        // Stopping.
        Section("الإيقاف") {
            // QR mode is not passed straight to onStopMode. An existing setup is reused, otherwise
            // one is created; a null result opens the failure dialog. The mode only changes after
            // WakeQrPairing calls onEnable.
            Choices(StopMode.entries, options.stopMode, StopMode::label) { mode ->
                if (mode != StopMode.QR) onStopMode(mode)
                else {
                    pairing = coordinator.qrSetup() ?: coordinator.createQrSetup()
                    pairingFailed = pairing == null
                }
            }
            LabeledSwitch("الاهتزاز", options.vibrate, onVibrate)
            TextButton(onClick = { showSnooze = true }) {
                // A snoozeMinutes value of 0 or less means snooze is off, and the limit is not
                // shown.
                Text(
                    if (options.snoozeMinutes > 0) "الغفوة: ${snoozeDurationLabel(options.snoozeMinutes)} · حتى ${options.snoozeLimit} مرات"
                    else "الغفوة متوقفة",
                )
            }
        }

        // Device readiness.
        Section("جاهزية الجهاز") {
            // Each row shows ready, needs permission, or blank status for null. The sound and app
            // settings rows pass null, so only their buttons appear.
            Readiness("المنبّهات الدقيقة", status.exactAllowed, onExactSettings)
            Readiness("الإشعارات", status.notificationsAllowed, onNotifications)
            Readiness("شاشة المنبّه الكاملة", status.fullScreenAllowed, onFullScreenSettings)
            Readiness("إعدادات الصوت", null, onSoundSettings)
            Readiness("إعدادات التطبيق", null, onAppSettings)
            if (batterySaver) Text("توفير البطارية مفعّل وقد يؤخّر المنبّه.", color = MaterialTheme.colorScheme.error)
            // The caller supplies the wording; the warning line is omitted when dndWarning is
            // null.
            dndWarning?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }

        // Test alarm.
        Section("اختبار المنبّه") {
            Button(onClick = onTest, content = testIn30sLabel)
            // The scheduled time and the cancel button appear only while a test is pending.
            status.testAt?.let {
                Text("الاختبار عند ${time(it)}", color = SoftText)
                OutlinedButton(onClick = onCancelTest, content = cancelTestLabel)
            }
        }

        // History.
        Section("السجل") {
            status.lastHeardAt?.let { Text("آخر تأكيد سماع: ${day(it)} ${time(it)}", color = Ready) }
            if (status.history.isEmpty()) Text("لا توجد منبّهات سابقة.", color = SoftText)
            // Records are shown newest first by scheduled time and are re-sorted on each
            // recomposition.
            status.history.sortedByDescending { it.scheduledAt }.forEach { record ->
                val outcome = when {
                    record.snoozeTo != null -> "غفوة حتى ${time(record.snoozeTo)}"
                    record.playedAt == null && record.stoppedAt != null -> "فائت"
                    record.stoppedAt != null -> "أُوقف ${time(record.stoppedAt)}"
                    record.playedAt != null -> "رنّ ${time(record.playedAt)}"
                    else -> "يرن"
                }
                Text("${record.kind.label} · ${day(record.scheduledAt)} ${time(record.scheduledAt)} · $outcome")
            }
        }
    }

    // The skipped day is the next.day read when the dialog was drawn. Nothing is drawn while next
    // is null, even if confirmSkip is true.
    if (confirmSkip) status.next?.let { next ->
        AlertDialog(
            onDismissRequest = { confirmSkip = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmSkip = false
                    onUpdate { it.copy(skippedDay = next.day) }
                }, content = skipAlarmLabel)
            },
            dismissButton = { TextButton(onClick = { confirmSkip = false }, content = cancelLabel) },
            text = { Text("لن يرن المنبّه ${formatDate(next.day)}.") },
        )
    }

    if (pairingFailed) AlertDialog(
        onDismissRequest = { pairingFailed = false },
        confirmButton = { TextButton(onClick = { pairingFailed = false }, content = okPairingErrorLabel) },
        text = stopCodeSetupError,
    )

    // The dialog stays up until the caller clears message in response to onDismissMessage.
    message?.let {
        AlertDialog(
            onDismissRequest = onDismissMessage,
            confirmButton = { TextButton(onClick = onDismissMessage, content = okMessageLabel) },
            text = { Text(it) },
        )
    }

    // The draft fields are keyed on weekday, so moving to another day starts fresh. The stored
    // sign is split into text and a flag. For example, -15 shows "15" with before selected.
    editingDay?.let { weekday ->
        val current = options.dayOffsets[weekday]
        var minutes by remember(weekday) { mutableStateOf(current?.let { abs(it).toString() } ?: "") }
        var before by remember(weekday) { mutableStateOf((current ?: 0) < 0) }
        // The draft is accepted only when it parses to 1 through MAX_OFFSET. Otherwise value is
        // null and Save is disabled, so the value!! calls run only with a parsed number.
        val value = minutes.toIntOrNull()?.takeIf { it in 1..FajrTimes.MAX_OFFSET }
        AlertDialog(
            onDismissRequest = { editingDay = null },
            confirmButton = {
                TextButton(onClick = {
                    editingDay = null
                    onUpdate { it.copy(dayOffsets = it.dayOffsets + (weekday to if (before) -value!! else value!!)) }
                }, enabled = value != null, content = saveDayOffsetLabel)
            },
            dismissButton = { TextButton(onClick = { editingDay = null }, content = cancelDayOffsetLabel) },
            title = { Text(weekday.getDisplayName(TextStyle.FULL, arabic)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = minutes,
                        onValueChange = { minutes = it.filter(Char::isDigit).take(2) },
                        label = minutesCountLabel,
                        supportingText = minuteRangeHint,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        FilterChip(selected = before, onClick = { before = true }, label = { Text("قبل الفجر") })
                        FilterChip(selected = !before, onClick = { before = false }, label = { Text("بعد الفجر") })
                    }
                    // Offered only when the day already has an override. Removing the key makes
                    // that day fall back to the global offset.
                    if (current != null) TextButton(onClick = {
                        editingDay = null
                        onUpdate { it.copy(dayOffsets = it.dayOffsets - weekday) }
                    }, content = useGlobalOffsetLabel)
                }
            },
        )
    }

    if (showVolume) {
        // The drafts are remembered without a key, so they are read from options when the dialog
        // first appears and discarded when it closes.
        var start by remember { mutableStateOf(options.volume.startPercent.toString()) }
        var seconds by remember { mutableStateOf(options.volume.seconds.toString()) }
        var target by remember { mutableStateOf(options.volume.targetPercent.toString()) }
        // Recomputed on each recomposition. An empty field falls back to the current option, and
        // out-of-range numbers are clamped. For example, start "150" becomes 100, and an empty
        // seconds field keeps the saved seconds.
        val volume = AlarmVolume(
            startPercent = start.toIntOrNull()?.coerceIn(0, 100) ?: options.volume.startPercent,
            seconds = seconds.toIntOrNull()?.coerceIn(1, 120) ?: options.volume.seconds,
            targetPercent = target.toIntOrNull()?.coerceIn(0, 100) ?: options.volume.targetPercent,
        )
        AlertDialog(
            onDismissRequest = { showVolume = false },
            confirmButton = {
                TextButton(onClick = {
                    showVolume = false
                    onVolume(volume)
                }, content = saveVolumeLabel)
            },
            dismissButton = { TextButton(onClick = { showVolume = false }, content = cancelVolumeLabel) },
            title = adhanVolumeTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    NumberField(start, { start = it }, "يبدأ الأذان بنسبة % من الصوت")
                    NumberField(seconds, { seconds = it }, "يرتفع إلى الصوت الكامل خلال (1 إلى 120 ثانية)")
                    NumberField(target, { target = it }, "صوت منبّهات الجهاز أثناء الرنين %")
                }
            },
        )
    }

    if (showSnooze) {
        // As with volume, the drafts are taken from options when the dialog opens and dropped on
        // close.
        var minutes by remember { mutableStateOf(options.snoozeMinutes.toString()) }
        var count by remember { mutableStateOf(options.snoozeLimit.toString()) }
        AlertDialog(
            onDismissRequest = { showSnooze = false },
            confirmButton = {
                TextButton(onClick = {
                    showSnooze = false
                    onUpdate {
                        it.copy(
                            snoozeMinutes = minutes.toIntOrNull()?.takeIf { m -> m in 1..MAX_SNOOZE_MINUTES } ?: 0,
                            snoozeLimit = count.toIntOrNull()?.coerceIn(1, MAX_SNOOZES) ?: it.snoozeLimit,
                        )
                    }
                }, content = saveSnoozeLabel)
            },
            dismissButton = { TextButton(onClick = { showSnooze = false }, content = cancelSnoozeLabel) },
            title = snoozeSetupTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    NumberField(minutes, { minutes = it }, "مدة الغفوة بالدقائق (1 إلى $MAX_SNOOZE_MINUTES، 0 للإيقاف)")
                    NumberField(count, { count = it }, "عدد مرات الغفوة (1 إلى $MAX_SNOOZES)")
                }
            },
        )
    }

    // The summary needs at least one entry in times, since first() throws on an empty map. The
    // date range shown is the map's first and last keys in its iteration order.
    if (showCalendar) options.calendar?.let { calendar ->
        AlertDialog(
            onDismissRequest = { showCalendar = false },
            confirmButton = {
                TextButton(onClick = {
                    showCalendar = false
                    onUpdate { it.copy(calendar = null) }
                }, content = backToLocationCalculationLabel)
            },
            dismissButton = { TextButton(onClick = { showCalendar = false }, content = closeLabel) },
            title = { Text(calendar.name) },
            text = {
                Text("${calendar.times.size} يومًا، من ${formatDate(calendar.times.keys.first())} إلى ${formatDate(calendar.times.keys.last())}.")
            },
        )
    }

    if (showCoordinates) {
        // Both coordinate fields start empty on each opening rather than showing the current
        // place.
        var latitude by remember { mutableStateOf("") }
        var longitude by remember { mutableStateOf("") }
        var error by remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { showCoordinates = false },
            title = coordinatesTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Any edit clears the error, so the message only reflects the most recent
                    // attempt to confirm.
                    OutlinedTextField(latitude, { latitude = it; error = false }, label = latitudeExample, singleLine = true)
                    OutlinedTextField(longitude, { longitude = it; error = false }, label = longitudeExample, singleLine = true)
                    if (error) Text("أدخل خط عرض بين -90 و90 وخط طول بين -180 و180.", color = MaterialTheme.colorScheme.error)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    // Place refuses out-of-range coordinates itself.
                    val place = runCatching {
                        val lat = latitude.trim().toDouble()
                        val lon = longitude.trim().toDouble()
                        // The label uses the parsed doubles, not the raw text. For example, "
                        // 24.710 " appears as 24.71.
                        Place("إحداثيات $lat، $lon", lat, lon)
                    }.getOrNull()
                    if (place == null) error = true
                    else {
                        showCoordinates = false
                        onPlace(place)
                    }
                }, content = useLocationLabel)
            },
            dismissButton = { TextButton(onClick = { showCoordinates = false }, content = cancelCoordinatesLabel) },
        )
    }

    if (showSources) {
        val context = LocalContext.current
        // Read once for each opening of the dialog, split on blank lines and trimmed. The first
        // four paragraphs belong to the four source buttons by position; the rest are always shown
        // below.
        val notices = remember {
            context.resources.openRawResource(R.raw.third_party_notices).bufferedReader().use { it.readText() }
                .split("\n\n").map(String::trim)
        }
        var shown by remember { mutableStateOf<Int?>(null) }
        AlertDialog(
            onDismissRequest = { showSources = false },
            title = soundSourcesAndCalculationTitle,
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    listOf(makkahAdhanSourceLabel, madinahAdhanSourceLabel, jerusalemAdhanSourceLabel, fajrRecordingSourceLabel)
                        .forEachIndexed { index, label ->
                            TextButton(onClick = { shown = index.takeIf { shown != it } }, content = label)
                            // getOrElse gives empty text if the file holds fewer than four
                            // paragraphs.
                            if (shown == index) Text(notices.getOrElse(index) { "" }, color = SoftText)
                        }
                    notices.drop(4).forEach { Text(it, color = SoftText) }
                }
            },
            confirmButton = { TextButton(onClick = { showSources = false }, content = doneLabel) },
        )
    }

    // Only onEnable switches the stop mode to QR; closing the dialog discards the setup and leaves
    // the mode unchanged.
    pairing?.let { wake ->
        WakeQrPairing(
            wake = wake,
            onEnable = {
                pairing = null
                onStopMode(StopMode.QR)
            },
            onClose = { pairing = null },
        )
    }
}

/**
 * The sign selects the wording. For example, -10 reads as 10 minutes before Fajr, 10 as 10 minutes
 * after, and 0 as at Fajr.
 */
private fun offsetLabel(minutes: Int): String = when {
    minutes < 0 -> "قبل الفجر بـ${-minutes} دقيقة"
    minutes > 0 -> "بعد الفجر بـ$minutes دقيقة"
    else -> "عند الفجر"
}

@Composable
private fun Section(title: String, action: @Composable () -> Unit = {}, content: @Composable ColumnScope.() -> Unit) {
    Card(colors = CardDefaults.cardColors(containerColor = Panel), shape = RoundedCornerShape(20.dp)) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, color = Gold)
                action()
            }
            content()
        }
    }
}

@Composable
private fun <T> Choices(items: List<T>, selected: T, label: (T) -> String, onPick: (T) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items.forEach { item ->
            FilterChip(selected = item == selected, onClick = { onPick(item) }, label = { Text(label(item)) })
        }
    }
}

@Composable
private fun LabeledSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row handles the toggle and the Switch has a null onCheckedChange, so a tap
    // anywhere flips the value once and the row is a single switch for accessibility.
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

@Composable
private fun Readiness(label: String, ready: Boolean?, onClick: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            when (ready) {
                true -> "جاهز"
                false -> "يحتاج إذنًا"
                null -> ""
            },
            Modifier.width(88.dp),
            color = if (ready == false) MaterialTheme.colorScheme.error else Ready,
        )
        OutlinedButton(onClick = onClick, modifier = Modifier.weight(1f)) { Text(label) }
    }
}

@Composable
private fun NumberField(value: String, onChange: (String) -> Unit, label: String) {
    OutlinedTextField(
        value = value,
        onValueChange = { onChange(it.filter(Char::isDigit).take(3)) },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
}
