/*
 * Holds a trip's mutable live state and round-trips it through JSONObject, where toJson writes the
 * leg by enum name and omits unset timestamps, and fromJson falls back to defaults for missing
 * fields.
 */
package com.zenriro.driver.domain

import org.json.JSONObject

/** Seferin canlı durumu. */
data class Trip(
    var accepted: Boolean = false,
    var progress: Double = 0.0,
    var acceptedAt: Long? = null,
    var arrivedAt: Long? = null,
    var leg: NavLeg = NavLeg.ASK,
) {
    fun toJson() = JSONObject().apply {
        put("accepted", accepted); put("progress", progress)
        // Null timestamps are left out rather than written, so fromJson's has() checks restore
        // them as null.
        acceptedAt?.let { put("acceptedAt", it) }; arrivedAt?.let { put("arrivedAt", it) }
        put("leg", leg.name)
    }

    companion object {
        /** JSON'dan toleranslı yükleme (eksik/bozuk alan → varsayılan). */
        fun fromJson(o: JSONObject) = Trip(
            accepted = o.optBoolean("accepted"),
            progress = o.optDouble("progress", 0.0),
            acceptedAt = if (o.has("acceptedAt")) o.optLong("acceptedAt") else null,
            arrivedAt = if (o.has("arrivedAt")) o.optLong("arrivedAt") else null,
            leg = NavLeg.of(o.optString("leg")),
        )
    }
}
