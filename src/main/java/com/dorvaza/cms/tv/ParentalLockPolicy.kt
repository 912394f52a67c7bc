/*
 * Pure time rules: decides whether a PIN is needed for a given mode and minute of day, validates
 * PINs and formats minutes as HH:MM.
 */
package com.dorvaza.cms.tv

import java.util.Calendar
import java.util.TimeZone

object ParentalLockPolicy {
    const val MINUTES_PER_DAY = 24 * 60

    fun isSixDigitPin(pin: String): Boolean {
        return pin.length == 6 && pin.all { it.isDigit() }
    }

    fun requiresPin(config: ParentalLockConfig, minuteOfDay: Int): Boolean {
        return when (config.mode) {
            ParentalLockMode.OFF -> false
            ParentalLockMode.ALWAYS -> true
            ParentalLockMode.SCHEDULED -> {
                val now = normalizeMinute(minuteOfDay)
                val start = normalizeMinute(config.startMinute)
                val end = normalizeMinute(config.endMinute)
                // Equal start and end locks all day. When start is less than end, the window stays
                // within one day and excludes its end. Otherwise it wraps midnight: the default
                // 1200–420 locks at 1300 (21:40) and at 60 (01:00) but not at 600.
                if (start == end) true
                else if (start < end) now in start until end
                else now >= start || now < end
            }
        }
    }

    fun currentMinuteOfDay(
        nowMillis: Long = System.currentTimeMillis(),
        timeZone: TimeZone = TimeZone.getDefault()
    ): Int {
        val calendar = Calendar.getInstance(timeZone).apply { timeInMillis = nowMillis }
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
    }

    fun formatMinute(minuteOfDay: Int): String {
        val normalized = normalizeMinute(minuteOfDay)
        return "%02d:%02d".format(normalized / 60, normalized % 60)
    }

    private fun normalizeMinute(value: Int): Int {
        // Kotlin % keeps the dividend's sign, so -30 stays -30 and is shifted to 1410 (23:30),
        // while 1500 becomes 60.
        val remainder = value % MINUTES_PER_DAY
        return if (remainder < 0) remainder + MINUTES_PER_DAY else remainder
    }
}
