/*
 * Enumerates the selectable alarm voices, each paired with an Arabic title string.
 */
package com.prineren.fajralarm

enum class AlarmVoice(val title: String) {
    MAKKAH("أذان الحرم المكي"),
    MADINAH("أذان المسجد النبوي"),
    JERUSALEM("أذان القدس"),
    MADINAH_FAJR("فجر المسجد النبوي · تسجيل ميداني"),
    CUSTOM("ملف من جهازك"),
}
