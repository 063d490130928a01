/*
 * Holds a driver's details and converts them to and from a JSONObject under six matching keys, so
 * fromJson(toJson()) gives an equal profile.
 */
package com.zenriro.driver.domain

import org.json.JSONObject

data class DriverProfile(
    val name: String,
    val carrier: String,
    val vehicle: String,
    val shift: String = "",
    val accessCode: String,
    val cdl: String = "",
) {
    val carrierLine: String get() = "$carrier · $vehicle"

    fun toJson(): JSONObject = JSONObject().apply {
        put("name", name); put("carrier", carrier); put("vehicle", vehicle)
        put("shift", shift); put("accessCode", accessCode); put("cdl", cdl)
    }

    companion object {
        /**
         * optString yields an empty string for any absent key, so partial JSON still builds a
         * profile.
         */
        fun fromJson(o: JSONObject) = DriverProfile(
            o.optString("name"), o.optString("carrier"), o.optString("vehicle"),
            o.optString("shift"), o.optString("accessCode"), o.optString("cdl"),
        )
    }
}
