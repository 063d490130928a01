/*
 * Turns a routing response's trip into one continuous polyline with its maneuvers, and records
 * each vertex's distance to the end of the route. `parse` walks the legs in order and decodes each
 * leg's shape. Every leg after the first drops its first vertex, and that leg's maneuver shape
 * indices are shifted so they point into the combined list. `remainingFrom` is built on first
 * access and reads only `points`.
 */
package com.zenriro.driver.features.nav

import com.zenriro.driver.domain.NavUnits
import com.zenriro.driver.domain.haversineM
import org.json.JSONArray
import org.json.JSONObject

/** A decoded route plus everything the simulator/progress/voice need. */
data class NavRoute(
    val points: List<GeoPoint>,
    val maneuvers: List<NavManeuver>,
    /** Total route length in metres. */
    val distanceM: Double,
    /** Total route duration in seconds. */
    val durationS: Double,
) {
    /**
     * Fewer than two points leave no segment to measure; `parse` never returns such a route.
     */
    val isEmpty: Boolean get() = points.size < 2

    /**
     * Remaining distance from each polyline index to the end of the route.
     * Computed lazily.
     */
    val remainingFrom: DoubleArray by lazy {
        // Entries start at 0, so the last vertex keeps 0 remaining.
        val out = DoubleArray(points.size)
        // Walking backwards adds one segment to the tail already summed; points 100 m then 50 m
        // apart give [150, 50, 0].
        for (i in points.size - 2 downTo 0) {
            out[i] = out[i + 1] + haversineM(
                points[i].lat, points[i].lon, points[i + 1].lat, points[i + 1].lon,
            )
        }
        out
    }

    companion object {
        /**
         * Parse a Valhalla-style `trip` off a route response. Returns null when the
         * payload has no usable leg. Distance and duration come from the trip summary.
         */
        fun parse(json: JSONObject, units: String): NavRoute? {
            val trip = json.optJSONObject("trip") ?: return null
            val legs = trip.optJSONArray("legs") ?: return null
            if (legs.length() == 0) return null

            // Maneuver and summary lengths arrive in the response's units: "miles" scales by
            // `NavUnits.MILE_M`, and any other value is treated as kilometres.
            val metresPerUnit = if (units == "miles") NavUnits.MILE_M else 1000.0
            val pts = mutableListOf<GeoPoint>()
            val maneuvers = mutableListOf<NavManeuver>()

            for (i in 0 until legs.length()) {
                val leg = legs.optJSONObject(i) ?: continue
                val shape = Polyline6.decode(leg.optString("shape"))
                // The offset is taken before appending. A later leg's index 0 is the previous
                // leg's last vertex, at `pts.size - 1`. After a 10-point first leg, the offset is
                // 9, so `begin_shape_index` 3 maps to 12.
                val offset = pts.size - if (i == 0) 0 else 1 // shared join vertex
                pts += if (i == 0) shape else shape.drop(1)

                // A leg without maneuvers still contributes its shape.
                val mvs = leg.optJSONArray("maneuvers") ?: continue
                for (j in 0 until mvs.length()) {
                    val m = mvs.optJSONObject(j) ?: continue
                    val text = m.optString("instruction")
                    // Falls back from the pre-transition phrase to the succinct phrase, then to
                    // the written instruction.
                    val verbal = m.optString("verbal_pre_transition_instruction")
                        .ifEmpty { m.optString("verbal_succinct_transition_instruction") }
                        .ifEmpty { text }
                    val verbalAlert = m.optString("verbal_transition_alert_instruction")
                    maneuvers += NavManeuver(
                        type = m.optInt("type"),
                        instruction = text,
                        verbal = verbal,
                        verbalAlert = verbalAlert.ifEmpty { null },
                        lengthM = m.optDouble("length", 0.0) * metresPerUnit,
                        timeS = m.optDouble("time", 0.0),
                        beginIndex = offset + m.optInt("begin_shape_index"),
                        endIndex = offset + m.optInt("end_shape_index"),
                    )
                }
            }
            // Legs that were skipped or had empty shapes can leave too few points.
            if (pts.size < 2) return null

            // Without a summary, distance and duration both come out as 0.
            val summary = trip.optJSONObject("summary")
            return NavRoute(
                points = pts,
                maneuvers = maneuvers,
                distanceM = (summary?.optDouble("length", 0.0) ?: 0.0) * metresPerUnit,
                durationS = summary?.optDouble("time", 0.0) ?: 0.0,
            )
        }
    }
}
