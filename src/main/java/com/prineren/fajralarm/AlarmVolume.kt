package com.prineren.fajralarm

/** A wake-up ramp from the start percent to full gain over the given seconds. */
data class AlarmVolume(
    val startPercent: Int = 25,
    val seconds: Int = 30,
    val targetPercent: Int = 100,
) {
    /**
     * Seconds outside 1 to 120 are clamped, so the divisor is never zero.
     */
    val durationMs: Long get() = seconds.coerceIn(1, 120) * 1_000L

    fun gainAt(elapsedMs: Long): Float {
        val start = startPercent.coerceIn(0, 100) / 100f
        // Example: 25 percent start, 30 seconds, 15 s elapsed gives 0.625 gain.
        val progress = (elapsedMs.coerceIn(0, durationMs) / durationMs.toFloat())
        return start + (1f - start) * progress
    }
}
