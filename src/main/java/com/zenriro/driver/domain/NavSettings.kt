/*
 * Holds the driver's navigation settings: truck dimensions, route-avoidance flags, voice and map
 * preferences, and simulation toggles. It converts them to and from org.json objects. toJson
 * writes each field under its own property name and stores enums as their raw integer codes.
 * fromJson reads the same keys back and takes any missing key from a default-constructed instance.
 * Index-style fields such as volume and simSpeed are stored as given and are only clamped when
 * speechVolume and simWarp read them. Free helpers for great-circle distance, initial bearing and
 * clamped interpolation follow the class.
 */
package com.zenriro.driver.domain

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONObject

/** Truck-routing, voice and map settings, serialized to and from JSON. */
data class NavSettings(
    // --- Truck restrictions ---
    val heightM: Double = 4.11, val widthM: Double = 2.6, val lengthM: Double = 21.9,
    val weightT: Double = 36.3, val axleLoadT: Double = 9.1, val axleCount: Int = 5,
    val hazmat: Boolean = false,
    val avoidTolls: Boolean = false, val avoidHighways: Boolean = false,
    val avoidFerries: Boolean = false, val avoidUnpaved: Boolean = true,
    val topSpeedKmh: Double = 105.0,

    // --- Driving & voice ---
    val units: NavDistanceUnit = NavDistanceUnit.MILES,
    val voice: Boolean = true, val muted: Boolean = false, val volume: Int = 2, // 0 low, 1 normal, 2 high
    val mapStyle: NavMapStyle = NavMapStyle.AUTO, val recenterSeconds: Int = 10,
    /** Arrival geofence radius, meters. */
    val arrivalRadiusM: Double = TripRules.ARRIVAL_RADIUS_M,

    // --- Driver test tools ---
    val simulate: Boolean = false, val simSpeed: Int = 0, // 0 ×4, 1 ×15, 2 ×60
    val viaDepot: Boolean = true,
    val relaxOnFail: Boolean = true,
) {
    /** Simulation speed multiplier. */
    val simWarp: Double get() = listOf(4.0, 15.0, 60.0)[simSpeed.coerceIn(0, 2)]
    /**
     * True only for MILES; any other NavDistanceUnit counts as non-imperial.
     */
    val imperialDistance: Boolean get() = units == NavDistanceUnit.MILES
    /** TTS volume scalar in (0,1]. */
    val speechVolume: Float get() = listOf(0.45f, 0.75f, 1.0f)[volume.coerceIn(0, 2)]

    /**
     * Key names here must match those read in fromJson; a key spelled differently on either side
     * silently loads as the default.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("heightM", heightM); put("widthM", widthM); put("lengthM", lengthM)
        put("weightT", weightT); put("axleLoadT", axleLoadT); put("axleCount", axleCount)
        put("hazmat", hazmat)
        put("avoidTolls", avoidTolls); put("avoidHighways", avoidHighways)
        put("avoidFerries", avoidFerries); put("avoidUnpaved", avoidUnpaved)
        put("topSpeedKmh", topSpeedKmh)
        put("units", units.raw); put("voice", voice); put("muted", muted)
        put("volume", volume); put("mapStyle", mapStyle.raw)
        put("recenterSeconds", recenterSeconds); put("arrivalRadiusM", arrivalRadiusM)
        put("simulate", simulate); put("simSpeed", simSpeed)
        put("viaDepot", viaDepot); put("relaxOnFail", relaxOnFail)
    }

    companion object {
        fun fromJson(o: JSONObject): NavSettings {
            // Fallbacks come from a fresh instance, so changing a constructor default also changes
            // what JSON lacking that key loads as.
            val d = NavSettings()
            return NavSettings(
                heightM = o.optDouble("heightM", d.heightM), widthM = o.optDouble("widthM", d.widthM),
                lengthM = o.optDouble("lengthM", d.lengthM), weightT = o.optDouble("weightT", d.weightT),
                axleLoadT = o.optDouble("axleLoadT", d.axleLoadT), axleCount = o.optInt("axleCount", d.axleCount),
                hazmat = o.optBoolean("hazmat", d.hazmat),
                avoidTolls = o.optBoolean("avoidTolls", d.avoidTolls),
                avoidHighways = o.optBoolean("avoidHighways", d.avoidHighways),
                avoidFerries = o.optBoolean("avoidFerries", d.avoidFerries),
                avoidUnpaved = o.optBoolean("avoidUnpaved", d.avoidUnpaved),
                topSpeedKmh = o.optDouble("topSpeedKmh", d.topSpeedKmh),
                units = NavDistanceUnit.of(o.optInt("units", d.units.raw)),
                voice = o.optBoolean("voice", d.voice), muted = o.optBoolean("muted", d.muted),
                volume = o.optInt("volume", d.volume),
                mapStyle = NavMapStyle.of(o.optInt("mapStyle", d.mapStyle.raw)),
                recenterSeconds = o.optInt("recenterSeconds", d.recenterSeconds),
                arrivalRadiusM = o.optDouble("arrivalRadiusM", d.arrivalRadiusM),
                simulate = o.optBoolean("simulate", d.simulate), simSpeed = o.optInt("simSpeed", d.simSpeed),
                viaDepot = o.optBoolean("viaDepot", d.viaDepot),
                relaxOnFail = o.optBoolean("relaxOnFail", d.relaxOnFail),
            )
        }
    }
}

/** Address rendered as "STREET, CITY, STATE ZIP" (blank parts skipped). */
val USAddress.line: String get() = listOf(street, city, listOf(state, zip).filter { it.isNotEmpty() }
    .joinToString(" ")).filter { it.isNotEmpty() }.joinToString(", ")

/** Great-circle distance in meters (Haversine). */
fun haversineM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    // Earth radius in meters; the returned distance scales linearly with this value.
    val r = 6_371_008.8
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    // a is the haversine of the central angle, lying between 0 and 1 in exact arithmetic.
    val a = sin(dLat / 2) * sin(dLat / 2) +
        cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
        sin(dLon / 2) * sin(dLon / 2)
    // Clamping 1 - a at zero keeps sqrt from returning NaN when floating-point rounding pushes a
    // slightly above 1 for near-antipodal points.
    return 2 * r * atan2(sqrt(a), sqrt(max(0.0, 1 - a)))
}

/** Initial compass bearing 0..360. */
fun bearingDeg(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val φ1 = Math.toRadians(lat1); val φ2 = Math.toRadians(lat2)
    val Δλ = Math.toRadians(lon2 - lon1)
    val y = sin(Δλ) * cos(φ2)
    val x = cos(φ1) * sin(φ2) - sin(φ1) * cos(φ2) * cos(Δλ)
    // atan2 yields -180..180 degrees; adding 360 and taking the remainder maps the result to 0 up
    // to but not including 360, so -90 becomes 270.
    return (Math.toDegrees(atan2(y, x)) + 360) % 360
}

/**
 * Linear interpolation with t clamped to 0..1: mix(10.0, 20.0, 0.25) = 12.5, while t = 1.5 returns
 * 20.0.
 */
fun mix(a: Double, b: Double, t: Double) = a + (b - a) * t.coerceIn(0.0, 1.0)
