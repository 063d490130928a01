/*
 * Converts between the metric values stored for navigation and imperial units, and turns weights,
 * lengths, heights, speeds and distances into display strings. The text helpers are built on the
 * conversion functions, and decimals are formatted with the locale of Lang.current.
 */
package com.zenriro.driver.domain

import com.zenriro.driver.app.Lang
import kotlin.math.roundToInt

/**
 * Unit conversion & display helpers for the navigation module. Weights are in metric tons,
 * length/height/width in meters, speeds in km/h.
 */
object NavUnits {
    const val LB_KG = 0.45359237
    const val FOOT_M = 0.3048
    const val INCH_M = 0.0254
    const val MILE_M = 1609.344

    fun tons(lb: Double) = lb * LB_KG / 1000.0
    fun lb(tons: Double) = tons * 1000.0 / LB_KG
    fun meters(feet: Int, inches: Int) = feet * FOOT_M + inches * INCH_M
    fun metersFromFeet(feet: Double) = feet * FOOT_M
    fun feetInches(m: Double): Pair<Int, Int> {
        // Rounds to whole inches before splitting, so 1.83 m gives 72 in, which becomes 6 feet 0
        // inches and never 5 feet 12 inches.
        val total = (m / INCH_M).roundToInt()
        return total / 12 to (total % 12)
    }
    fun feetInchesText(m: Double): String { val (f, i) = feetInches(m); return "$f'$i\"" }
    fun feet(m: Double) = (m / FOOT_M).roundToInt()
    fun kmh(mph: Double) = mph * MILE_M / 1000.0
    fun mph(kmh: Double) = kmh * 1000.0 / MILE_M
    fun roundedLb(tons: Double): Int {
        val l = lb(tons)
        // Rounds to the nearest 500 lb: 20 t is about 44092 lb, which divided by 500 gives 88.18,
        // rounded to 88, so 44000.
        return (l / 500).roundToInt() * 500
    }

    fun dec(v: Double, digits: Int): String =
        String.format(Lang.current.locale, "%." + digits + "f", v)
    fun weightText(tons: Double, unit: Int): String =
        if (unit == 1) "${Fmt.int(roundedLb(tons))} lb" else "${dec(tons, 1)} t"
    fun lengthText(m: Double, imperial: Boolean): String =
        if (imperial) "${feet(m)} ft" else "${dec(m, 1)} m"
    fun heightText(m: Double, imperial: Boolean): String =
        if (imperial) feetInchesText(m) else "${dec(m, 2)} m"
    fun speedText(kmh: Double, imperial: Boolean): String =
        if (imperial) "${mph(kmh).roundToInt()} mph" else "${kmh.roundToInt()} km/h"

    /** Distance formatted in the chosen unit system. */
    fun distanceText(meters: Double, unit: NavDistanceUnit): String = when (unit) {
        NavDistanceUnit.MILES -> {
            val mi = meters / MILE_M
            when {
                // Below 0.2 mi the distance is shown in feet, rounded to 50: 100 m is about 328
                // ft, which gives 6.56, rounded to 7, so 350 ft.
                mi < 0.2 -> "${Fmt.int((meters / FOOT_M / 50).roundToInt() * 50)} ft"
                mi >= 10 -> "${Fmt.int(mi.roundToInt())} mi"
                else -> "${dec(mi, 1)} mi"
            }
        }
        NavDistanceUnit.KILOMETERS -> when {
            // Under 500 m shows meters to the nearest 50, from 10 km whole kilometres, and in
            // between one decimal, so 2345 m shows as 2.3 km.
            meters < 500 -> "${Fmt.int((meters / 50).roundToInt() * 50)} m"
            meters / 1000 >= 10 -> "${Fmt.int((meters / 1000).roundToInt())} km"
            else -> "${dec(meters / 1000, 1)} km"
        }
    }
}
