package com.zenriro.driver.features.nav

import com.zenriro.driver.domain.bearingDeg
import kotlin.math.max
import kotlin.math.min

/**
 * Replays a route as a synthetic drive. A speed-led step walks the polyline at a
 * fixed warp so the whole nav stack — progress, voice, map — behaves as if a real
 * car were moving, without GPS.
 */
class NavSimulator(
    /** Speed multiplier over real time. Defaults to 4×. */
    var warp: Double = 4.0,
) {
    private var route: NavRoute? = null
    private var travelledM = 0.0

    fun load(r: NavRoute) {
        route = r
        travelledM = 0.0
    }

    val isLoaded: Boolean get() = route != null

    /** Advance by real `dtSeconds` and return a fix along the route, or null when no usable route is loaded. */
    fun tick(dtSeconds: Double): NavFix? {
        val r = route ?: return null
        if (r.isEmpty) return null
        val total = r.remainingFrom.firstOrNull() ?: 0.0
        // Targets total/durationS m/s × warp, floored at 8 m/s.
        val realSpeed = if (r.durationS > 1) total / r.durationS else 15.0
        val speedMps = max(8.0, realSpeed) * warp
        travelledM = min(total, travelledM + speedMps * dtSeconds)

        val (pos, idx) = NavProgressMath.pointAlong(r, travelledM)
        val next = r.points.getOrNull(min(idx + 1, r.points.lastIndex)) ?: pos
        val heading = bearingDeg(pos.lat, pos.lon, next.lat, next.lon)
        return NavFix(pos.lat, pos.lon, heading, speedMps / warp, accuracyM = 5.0)
    }
}
