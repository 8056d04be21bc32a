/*
 * Alarm kinds, each carrying an Arabic display label.
 */
package com.prineren.fajralarm

enum class AlarmKind(val label: String) {
    DAILY("تنبيه الفجر"), TEST("اختبار المنبّه"), SNOOZE("تنبيه الغفوة")
}
