package com.prineren.fajralarm

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AlarmOn
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Top-level lambda values are created once per process, so each slot receives the same instance on
 * every recomposition. This icon stands alone, so its content description is the only text
 * TalkBack can announce for it.
 */
private val soundSourcesIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Info, contentDescription = "مصادر الأصوات")
}

/**
 * The icon is decorative next to the text, so its description is null to avoid announcing the same
 * meaning twice. The RowScope receiver lets this lambda be passed straight to a Button content
 * slot, and the 8 dp spacer separates the icon from the label.
 */
private val ringingNowButton: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.AlarmOn, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text("المنبّه يرن الآن · افتح شاشة الإيقاف")
}

/**
 * Labels with a RowScope receiver fit button content slots. Labels without one fit plain slots
 * such as titles and text field labels.
 */
private val cityPickLabel: @Composable RowScope.() -> Unit = { Text("اختيار مدينة") }

private val locationPermissionLabel: @Composable RowScope.() -> Unit = { Text("ضبط إذن الموقع") }

private val skipNextAlarmLabel: @Composable RowScope.() -> Unit = { Text("تخطّي الموعد القادم") }

/**
 * The 30-second figure is only displayed text, so changing the retry delay elsewhere does not
 * update it.
 */
private val retryIn30sLabel: @Composable RowScope.() -> Unit = { Text("جرّب بعد 30 ثانية") }

private val cancelTestLabel: @Composable RowScope.() -> Unit = { Text("إلغاء الاختبار") }

private val enterCoordinatesLabel: @Composable RowScope.() -> Unit = { Text("إدخال إحداثيات") }

private val skipAlarmLabel: @Composable RowScope.() -> Unit = { Text("تخطّي الموعد") }

private val cancelLabel: @Composable RowScope.() -> Unit = { Text("إلغاء") }

private val pinSetupError: @Composable () -> Unit = { Text("تعذّر إعداد رمز الإيقاف.") }

/**
 * These labels share the same text but stay separate values so each call site can be edited on its
 * own.
 */
private val okLabelInAlert: @Composable RowScope.() -> Unit = { Text("حسنًا") }

private val okLabelInDialog: @Composable RowScope.() -> Unit = { Text("حسنًا") }

private val saveLabelInSheet: @Composable RowScope.() -> Unit = { Text("حفظ") }

private val cancelLabelInSheet: @Composable RowScope.() -> Unit = { Text("إلغاء") }

private val minutesCountLabel: @Composable () -> Unit = { Text("عدد الدقائق") }

/**
 * This hint only displays the 1 to 60 range and does not check the input.
 */
private val minuteRangeHint: @Composable () -> Unit = { Text("من 1 إلى 60 دقيقة") }

private val useGlobalTimezoneLabel: @Composable RowScope.() -> Unit = { Text("استخدم التوقيت العام") }

private val saveLabel: @Composable RowScope.() -> Unit = { Text("حفظ") }

private val cancelLabelInForm: @Composable RowScope.() -> Unit = { Text("إلغاء") }

private val adhanVolumeTitle: @Composable () -> Unit = { Text("مستوى صوت الأذان") }

private val saveLabelInForm: @Composable RowScope.() -> Unit = { Text("حفظ") }

private val cancelLabelInPanel: @Composable RowScope.() -> Unit = { Text("إلغاء") }

private val snoozeSetupTitle: @Composable () -> Unit = { Text("إعداد الغفوة") }

private val backToLocationAccountLabel: @Composable RowScope.() -> Unit = { Text("العودة إلى حساب الموقع") }

private val closeLabel: @Composable RowScope.() -> Unit = { Text("إغلاق") }

private val coordinatesTitle: @Composable () -> Unit = { Text("إحداثيات الموقع") }

private val latitudeExample: @Composable () -> Unit = { Text("خط العرض · مثال 24.71") }

private val longitudeExample: @Composable () -> Unit = { Text("خط الطول · مثال 46.68") }

private val useLocationLabel: @Composable RowScope.() -> Unit = { Text("استخدم الموقع") }

private val cancelLabelInLocation: @Composable RowScope.() -> Unit = { Text("إلغاء") }

private val soundSourcesAndAccountTitle: @Composable () -> Unit = { Text("مصادر الأصوات والحساب") }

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
