package com.zenriro.driver.domain

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/** Address rendered as "STREET, CITY, STATE ZIP" (blank parts skipped). */
val USAddress.line: String get() = listOf(street, city, listOf(state, zip).filter { it.isNotEmpty() }
    .joinToString(" ")).filter { it.isNotEmpty() }.joinToString(", ")

/** Great-circle distance in meters (Haversine). */
fun haversineM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val r = 6_371_008.8
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a = sin(dLat / 2) * sin(dLat / 2) +
        cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
        sin(dLon / 2) * sin(dLon / 2)
    // Clamping 1 - a at 0 stops rounding from pushing it negative, which would make sqrt return
    // NaN for near-antipodal points.
    return 2 * r * atan2(sqrt(a), sqrt(max(0.0, 1 - a)))
}

/** Initial compass bearing 0..360. */
fun bearingDeg(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val φ1 = Math.toRadians(lat1); val φ2 = Math.toRadians(lat2)
    val Δλ = Math.toRadians(lon2 - lon1)
    val y = sin(Δλ) * cos(φ2)
    val x = cos(φ1) * sin(φ2) - sin(φ1) * cos(φ2) * cos(Δλ)
    // atan2 yields -180..180 degrees. Adding 360 and taking % 360 maps this to 0..360, e.g. -90
    // becomes 270.
    return (Math.toDegrees(atan2(y, x)) + 360) % 360
}

/**
 * t is clamped, so the result always stays between a and b. For example, t = 1.5 returns b.
 */
fun mix(a: Double, b: Double, t: Double) = a + (b - a) * t.coerceIn(0.0, 1.0)
