/*
 * Routing part of the stand-in (POST /route): answers a Valhalla-style request with a straight-line
 * route between the request's locations, for tests and the start command.
 *
 * Rules: a location outside the map (US East and Central: lat 24..50, lon -105..-66) → 400 with
 * error_code 171 "No suitable edges near location"; fewer than 2 locations → 400, code 110; a leg
 * longer than 2500 km, or a strict truck taller than 4.5 m → 400, code 442 "No path could be found
 * for input" (the app then relaxes: ignore_restrictions or auto costing pass the height rule).
 */
package com.zenriro.driver.stubs

import java.util.Locale
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Unlike a Valhalla server, which follows roads, this answers with straight lines: each leg's
 * points are spaced evenly in latitude and longitude, about 100 m apart, with at most 499 steps
 * per leg, and are encoded at precision 6. Each leg gets only a depart and an arrive maneuver, and
 * its time comes from a fixed 80 km/h, or from the truck's top_speed capped at 90 km/h.
 */
object StubRoute {
    private const val STEP_M = 100.0
    private const val MAX_POINTS = 500
    private const val MAX_LEG_M = 2_500_000.0
    private const val MAX_HEIGHT_M = 4.5

    private fun fail(code: Int, text: String) = 400 to JSONObject().put("error_code", code).put("error", text)
        .put("status_code", 400).put("status", "Bad Request")

    /** The last route request received (for tests that check what the app sent). */
    @Volatile var last: JSONObject? = null

    fun answer(req: JSONObject): Pair<Int, JSONObject> {
        last = req
        val locs = req.optJSONArray("locations") ?: JSONArray()
        if (locs.length() < 2) return fail(110, "Insufficiently specified required parameter 'locations'")
        val stops = (0 until locs.length()).map { i ->
            locs.optJSONObject(i)?.let { it.optDouble("lat", Double.NaN) to it.optDouble("lon", Double.NaN) } ?: (Double.NaN to Double.NaN)
        }
        // Coverage here is a fixed latitude and longitude box, whereas a Valhalla server answers
        // for whatever map tiles it has loaded.
        if (stops.any { (la, lo) -> !(la in 24.0..50.0 && lo in -105.0..-66.0) }) return fail(171, "No suitable edges near location")
        val truck = req.optJSONObject("costing_options")?.optJSONObject("truck")
        // Valhalla weighs a truck's height against the limits on individual roads, but this
        // rejects the whole request once the height exceeds 4.5 m, unless ignore_restrictions is
        // set.
        if (req.optString("costing") == "truck" && truck != null &&
            truck.optDouble("height", 0.0) > MAX_HEIGHT_M && !truck.optBoolean("ignore_restrictions")) {
            return fail(442, "No path could be found for input")
        }
        val dirs = req.optJSONObject("directions_options")
        val units = dirs?.optString("units").orEmpty().ifEmpty { req.optString("units") }
        val perUnit = if (units == "miles" || units == "mi") 1609.344 else 1000.0
        val miles = perUnit != 1000.0
        val tr = dirs?.optString("language").orEmpty().ifEmpty { req.optString("language") }.startsWith("tr")
        val speedMs = (truck?.optInt("top_speed", 0)?.takeIf { it > 0 }?.let { min(it, 90) } ?: 80) / 3.6

        val legs = JSONArray()
        var totalM = 0.0
        for (k in 0 until stops.size - 1) {
            val (aLat, aLon) = stops[k]; val (bLat, bLon) = stops[k + 1]
            val direct = meters(aLat, aLon, bLat, bLon)
            if (direct > MAX_LEG_M) return fail(442, "No path could be found for input")
            val n = ceil(direct / STEP_M).toInt().coerceIn(1, MAX_POINTS - 1)
            val pts = (0..n).map { i -> (aLat + (bLat - aLat) * i / n) to (aLon + (bLon - aLon) * i / n) }
            val m = pts.zipWithNext { p, q -> meters(p.first, p.second, q.first, q.second) }.sum()
            totalM += m
            val dist = String.format(Locale.US, "%.1f", m / perUnit) + " " +
                if (tr) (if (miles) "mil" else "kilometre") else (if (miles) "miles" else "kilometers")
            val heading = heading(aLat, aLon, bLat, bLon, tr)
            val Heading = heading.replaceFirstChar { it.titlecase(Locale.forLanguageTag("tr")) }
            val depart = JSONObject().put("type", 1)
                .put("instruction", if (tr) "$Heading yönünde ilerleyin." else "Drive $heading.")
                .put("verbal_succinct_transition_instruction", if (tr) "$Heading yönünde ilerleyin." else "Drive $heading.")
                .put("verbal_pre_transition_instruction", if (tr) "$Heading yönünde $dist ilerleyin." else "Drive $heading for $dist.")
                .put("verbal_post_transition_instruction", if (tr) "$dist devam edin." else "Continue for $dist.")
                .put("length", round3(m / perUnit)).put("time", round1(m / speedMs))
                .put("begin_shape_index", 0).put("end_shape_index", n)
            val arrive = JSONObject().put("type", 4)
                .put("instruction", if (tr) "Varış noktanıza ulaştınız." else "You have arrived at your destination.")
                .put("verbal_transition_alert_instruction", if (tr) "Varış noktanıza yaklaşıyorsunuz." else "You will arrive at your destination.")
                .put("verbal_pre_transition_instruction", if (tr) "Varış noktanıza ulaştınız." else "You have arrived at your destination.")
                .put("length", 0.0).put("time", 0.0).put("begin_shape_index", n).put("end_shape_index", n)
            legs.put(JSONObject().put("shape", encode(pts)).put("maneuvers", JSONArray().put(depart).put(arrive))
                .put("summary", JSONObject().put("length", round3(m / perUnit)).put("time", round1(m / speedMs))))
        }
        val trip = JSONObject().put("locations", locs).put("legs", legs)
            .put("summary", JSONObject().put("length", round3(totalM / perUnit)).put("time", round1(totalM / speedMs)))
            .put("units", if (miles) "miles" else "kilometers").put("language", if (tr) "tr-TR" else "en-US")
            .put("status", 0).put("status_message", "Found route between points")
        return 200 to JSONObject().put("trip", trip)
    }

    /** Encoded polyline, precision 6: zigzag deltas in 5-bit chunks, +63. */
    fun encode(points: List<Pair<Double, Double>>): String {
        val sb = StringBuilder()
        var pLat = 0L; var pLon = 0L
        for ((la, lo) in points) {
            val lat = (la * 1e6).roundToLong(); val lon = (lo * 1e6).roundToLong()
            chunk(lat - pLat, sb); chunk(lon - pLon, sb)
            pLat = lat; pLon = lon
        }
        return sb.toString()
    }

    private fun chunk(value: Long, sb: StringBuilder) {
        var v = if (value < 0) (value shl 1).inv() else value shl 1
        while (v >= 0x20) { sb.append(((0x20L or (v and 0x1F)) + 63).toInt().toChar()); v = v shr 5 }
        sb.append((v + 63).toInt().toChar())
    }

    private fun meters(aLat: Double, aLon: Double, bLat: Double, bLon: Double): Double {
        val r = 6_371_000.0
        val dLat = Math.toRadians(bLat - aLat); val dLon = Math.toRadians(bLon - aLon)
        val h = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(aLat)) * cos(Math.toRadians(bLat)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * r * atan2(sqrt(h), sqrt(1 - h))
    }

    private fun heading(aLat: Double, aLon: Double, bLat: Double, bLon: Double, tr: Boolean): String {
        val y = sin(Math.toRadians(bLon - aLon)) * cos(Math.toRadians(bLat))
        val x = cos(Math.toRadians(aLat)) * sin(Math.toRadians(bLat)) -
            sin(Math.toRadians(aLat)) * cos(Math.toRadians(bLat)) * cos(Math.toRadians(bLon - aLon))
        val deg = (Math.toDegrees(atan2(y, x)) + 360) % 360
        val i = ((deg + 22.5) / 45).toInt() % 8
        return (if (tr) listOf("kuzey", "kuzeydoğu", "doğu", "güneydoğu", "güney", "güneybatı", "batı", "kuzeybatı")
                else listOf("north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest"))[i]
    }

    private fun round3(v: Double) = (v * 1000).roundToLong() / 1000.0
    private fun round1(v: Double) = (v * 10).roundToLong() / 10.0
}
