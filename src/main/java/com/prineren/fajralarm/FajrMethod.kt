/*
 * Pairs each Fajr calculation method the user can choose with its display label and the matching
 * adhan CalculationMethod, in declaration order.
 */
package com.prineren.fajralarm

import com.batoulapps.adhan.CalculationMethod

/** Fajr calculation methods with their Arabic labels. */
enum class FajrMethod(val label: String, val method: CalculationMethod) {
    UMM_AL_QURA("أم القرى", CalculationMethod.UMM_AL_QURA),
    WORLD_LEAGUE("رابطة العالم الإسلامي", CalculationMethod.MUSLIM_WORLD_LEAGUE),
    EGYPTIAN("الهيئة المصرية للمساحة", CalculationMethod.EGYPTIAN),
    KARACHI("جامعة العلوم الإسلامية، كراتشي", CalculationMethod.KARACHI),
    NORTH_AMERICA("الجمعية الإسلامية لأمريكا الشمالية", CalculationMethod.NORTH_AMERICA),
}
