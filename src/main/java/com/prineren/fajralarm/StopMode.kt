/*
 * Ways the user can stop the alarm, each with its displayed label.
 */
package com.prineren.fajralarm

enum class StopMode(val label: String) {
    DIRECT("إيقاف مباشر"),
    MATH("حل مسألة واحدة"),
    CODE("إدخال رمز"),
    QR("مسح رمز QR")
}
