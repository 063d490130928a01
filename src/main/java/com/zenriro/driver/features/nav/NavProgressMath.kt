package com.zenriro.driver.features.nav

import com.zenriro.driver.domain.haversineM
import kotlin.math.max
import kotlin.math.min

/**
 * Route-progress maths. Pure functions over a [NavRoute].
 */
object NavProgressMath {
    /** Off-route threshold (metres). */
    const val OFF_ROUTE_M: Double = 70.0

    /** Index of the polyline vertex nearest (lat, lon), searching from 20 vertices before `from` onward. */
    fun nearestIndex(route: NavRoute, lat: Double, lon: Double, from: Int = 0): Int {
        var best = from.coerceIn(0, max(0, route.points.lastIndex))
        var bestD = Double.MAX_VALUE
        val start = max(0, from - 20)
        for (i in start until route.points.size) {
            val p = route.points[i]
            val d = haversineM(lat, lon, p.lat, p.lon)
            if (d < bestD) {
                bestD = d
                best = i
            }
        }
        return best
    }

    /** Fold a fresh position into route progress. */
    fun progress(route: NavRoute, lat: Double, lon: Double, from: Int = 0): NavProgress {
        if (route.isEmpty) return NavProgress(0, 0.0, 0.0, 0.0, 0, 0.0)
        val idx = nearestIndex(route, lat, lon, from)
        val crossTrack = haversineM(lat, lon, route.points[idx].lat, route.points[idx].lon)
        val remaining = route.remainingFrom[idx]
        val total = route.remainingFrom.firstOrNull() ?: 0.0
        val frac = if (total > 0) remaining / total else 0.0
        val etaS = route.durationS * frac
        // Current maneuver: the first whose end index is still ahead of us.
        var mIdx = route.maneuvers.indexOfFirst { it.endIndex > idx }
        if (mIdx < 0) mIdx = max(0, route.maneuvers.lastIndex)
        val maneuver = route.maneuvers.getOrNull(mIdx)
        val distToManeuver = if (maneuver == null) {
            remaining
        } else {
            val endIdx = maneuver.endIndex.coerceIn(0, route.points.lastIndex)
            val atEnd = route.remainingFrom.getOrNull(endIdx) ?: 0.0
            max(0.0, remaining - atEnd)
        }
        return NavProgress(idx, crossTrack, remaining, etaS, mIdx, distToManeuver)
    }

    /**
     * Interpolate the point `meters` down the route from the start (by remaining
     * distance), plus its segment index — for the simulator.
     */
    fun pointAlong(route: NavRoute, meters: Double): Pair<GeoPoint, Int> {
        if (route.isEmpty) return GeoPoint(0.0, 0.0) to 0
        val total = route.remainingFrom.first()
        val targetRemaining = total - min(max(0.0, meters), total)
        var i = 0
        while (i < route.points.size - 1 && route.remainingFrom[i + 1] > targetRemaining) i++
        val a = route.points[i]
        val b = route.points[min(i + 1, route.points.lastIndex)]
        val segTotal = route.remainingFrom[i] - route.remainingFrom[min(i + 1, route.points.lastIndex)]
        val frac = if (segTotal > 0) (route.remainingFrom[i] - targetRemaining) / segTotal else 0.0
        return GeoPoint(a.lat + (b.lat - a.lat) * frac, a.lon + (b.lon - a.lon) * frac) to i
    }

    /**
     * Distance from a maneuver at which to speak it. Lead ≈ 12 s of travel at
     * [speedMps], clamped to 120–800 m.
     */
    fun speakDistanceM(speedMps: Double): Double =
        (12.0 * speedMps).coerceIn(120.0, 800.0)
}
