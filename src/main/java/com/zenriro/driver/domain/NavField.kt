package com.zenriro.driver.domain

import com.zenriro.driver.app.T

/**
 * Navigation truck-restriction fields. Single source of truth for each authoritative limit —
 * title, unit rendering and the valid range.
 */
enum class NavField {
    HEIGHT,
    WIDTH,
    LENGTH,
    WEIGHT,
    AXLE_LOAD,
    TOP_SPEED,
    ;

    val title: String get() = when (this) {
        HEIGHT -> T("Yükseklik")
        WIDTH -> T("Genişlik")
        LENGTH -> T("Uzunluk")
        WEIGHT -> T("Brüt ağırlık")
        AXLE_LOAD -> T("Aks yükü")
        TOP_SPEED -> T("Azami hız")
    }

    val note: String get() = when (this) {
        HEIGHT -> T("köprü ve tünel yüksekliği")
        WIDTH -> T("dar yol ve şerit kısıtı")
        LENGTH -> T("çekici + dorse toplam")
        WEIGHT -> T("köprü tonaj kısıtı")
        AXLE_LOAD -> T("aks başına yük")
        TOP_SPEED -> T("süre ve ETA hesabı")
    }

    /** Weights follow the user's chosen weight unit; all other fields follow the
     *  imperial-distance flag. */
    fun imperial(s: NavSettings, weightUnit: Int): Boolean = when (this) {
        // Weight unit 1 is pounds, matching text() and unitChip(), which render lb for it.
        WEIGHT, AXLE_LOAD -> weightUnit == 1
        else -> s.imperialDistance
    }

    /**
     * Always the stored native unit (m, t or km/h), whatever the display unit.
     */
    fun value(s: NavSettings): Double = when (this) {
        HEIGHT -> s.heightM
        WIDTH -> s.widthM
        LENGTH -> s.lengthM
        WEIGHT -> s.weightT
        AXLE_LOAD -> s.axleLoadT
        TOP_SPEED -> s.topSpeedKmh
    }

    /** Applies an edit, clamped to a sane range — "35" in a metres field must not route as 35 m. */
    fun set(v: Double, s: NavSettings): NavSettings {
        // Example: 35 typed for HEIGHT is stored as 4.6; 1.0 becomes 2.0.
        val clamped = v.coerceIn(range.first, range.second)
        return when (this) {
            HEIGHT -> s.copy(heightM = clamped)
            WIDTH -> s.copy(widthM = clamped)
            LENGTH -> s.copy(lengthM = clamped)
            WEIGHT -> s.copy(weightT = clamped)
            AXLE_LOAD -> s.copy(axleLoadT = clamped)
            TOP_SPEED -> s.copy(topSpeedKmh = clamped)
        }
    }

    /** Authoritative range in the field's native unit (m / m / m / t / t / km/h). */
    val range: Pair<Double, Double> get() = when (this) {
        // Every preset below falls inside these bounds; for example, 14 ft 0 in is about 4.27 m,
        // under 4.6.
        HEIGHT -> 2.0 to 4.6
        WIDTH -> 1.8 to 3.2
        LENGTH -> 5.0 to 30.0
        WEIGHT -> 3.0 to 60.0
        AXLE_LOAD -> 2.0 to 20.0
        TOP_SPEED -> 40.0 to 130.0
    }

    /** Keypad ± nudge. Imperial = the display resolution (3.6576 m shows as 12 ft 0 in, so the
     *  keypad must move in 0.0254 m = 1 in steps or ± would not change the rendered value);
     *  weights step by 500 lb. */
    fun step(imperial: Boolean): Double = when (this) {
        // Metric steps stay coarse (5 cm, 0.5 m, 0.5 t, 5 km/h); imperial steps match one
        // displayed unit.
        HEIGHT, WIDTH -> if (imperial) NavUnits.INCH_M else 0.05
        LENGTH -> if (imperial) NavUnits.FOOT_M else 0.5
        WEIGHT, AXLE_LOAD -> if (imperial) NavUnits.tons(500.0) else 0.5
        // One mph, converted to the km/h in which TOP_SPEED is stored.
        TOP_SPEED -> if (imperial) NavUnits.kmh(1.0) else 5.0
    }

    /** Common posted values as one-tap presets, in the display unit — real-world knowledge the
     *  nudgers cannot shortcut ("a 13'0" bridge" is one tap, not forty). */
    fun presets(imperial: Boolean): List<Double> = when (this) {
        HEIGHT -> if (imperial)
            // Feet-and-inches pairs go through NavUnits.meters, so the preset is returned in the
            // stored unit and feeds set() directly.
            listOf(12 to 0, 12 to 6, 13 to 0, 13 to 6, 14 to 0).map { NavUnits.meters(it.first, it.second) }
        else listOf(3.6, 3.8, 4.0, 4.11, 4.3)
        WIDTH -> if (imperial)
            listOf(8 to 0, 8 to 6, 9 to 0, 10 to 0).map { NavUnits.meters(it.first, it.second) }
        else listOf(2.4, 2.55, 2.6, 3.0)
        LENGTH -> if (imperial)
            listOf(40.0, 48.0, 53.0, 65.0, 72.0, 75.0).map { NavUnits.metersFromFeet(it) }
        else listOf(12.0, 15.0, 16.5, 20.0, 22.0, 23.0)
        WEIGHT -> if (imperial)
            // Pound presets are converted with the same NavUnits.tons used by step(); the metric
            // 36.3 t corresponds to 80,000 lb.
            listOf(26000.0, 33000.0, 60000.0, 80000.0).map { NavUnits.tons(it) }
        else listOf(12.0, 15.0, 27.0, 36.3)
        AXLE_LOAD -> if (imperial)
            listOf(12000.0, 17000.0, 20000.0, 34000.0).map { NavUnits.tons(it) }
        else listOf(5.4, 7.7, 9.1, 15.4)
        TOP_SPEED -> if (imperial)
            listOf(55.0, 60.0, 65.0, 68.0, 70.0, 75.0).map { NavUnits.kmh(it) }
        else listOf(90.0, 100.0, 105.0, 110.0, 120.0)
    }

    /** The field value rendered as the driver reads it — number AND unit, one format everywhere. */
    fun text(v: Double, imperial: Boolean): String = when (this) {
        HEIGHT, WIDTH -> NavUnits.heightText(v, imperial)
        LENGTH -> NavUnits.lengthText(v, imperial)
        // weightText takes the numeric weight unit, so the flag is mapped back to 1 (lb) or 0 (t).
        WEIGHT, AXLE_LOAD -> NavUnits.weightText(v, if (imperial) 1 else 0)
        TOP_SPEED -> NavUnits.speedText(v, imperial)
    }

    /** Current value from the settings, rendered in the unit family the field is stored in. */
    fun text(s: NavSettings, weightUnit: Int): String = text(value(s), imperial(s, weightUnit))

    fun unitChip(imperial: Boolean): String = when (this) {
        // Labels follow the same unit split as text().
        HEIGHT, WIDTH -> if (imperial) "ft · in" else "m"
        LENGTH -> if (imperial) "ft" else "m"
        WEIGHT, AXLE_LOAD -> if (imperial) "lb" else "t"
        TOP_SPEED -> if (imperial) "mph" else "km/h"
    }
}
