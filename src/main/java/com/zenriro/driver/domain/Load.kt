/*
 * Load is one job record for a driver, with route, cargo, pay and contact fields, most of them
 * defaulted. It adds two derived values and converts to and from org.json objects. toJson writes
 * every field under its own property name, and fromJson reads the same keys back, falling back to
 * the constructor's defaults.
 */
package com.zenriro.driver.domain

import kotlin.math.max
import org.json.JSONObject

data class Load(
    val id: String,
    val from: String = "Sample Depot · Springfield",
    val fromAddr: String = "100 Main St, Springfield 00000",
    val to: String,
    val toAddr: String,
    val mi: Int = 0,
    val pal: Int = 0,
    val cases: Int = 0,
    val kg: Int = 0,
    val eq: String = "",
    val pick: String = "",
    val drop: String = "",
    val pay: Int = 0,
    val term: String = "",
    val ref: String = "",
    val note: String = "",
    val city: String = "",
    val who: String = "",
    val idType: String = "",
    val idNo: String = "",
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    val fromPhone: String = "",
    val toPhone: String = "",
    /** Optional; left out of the JSON when null. */
    val assignedBy: String? = null
) {
    /**
     * The divisor is at least 1, so mi of 0 or below never divides by zero. For example, pay 500
     * with mi 0 gives 500.0.
     */
    val perMile: Double get() = pay.toDouble() / max(1, mi)
    /**
     * The value is the text before the first " · ", so "Austin · TX" becomes "Austin". split
     * always returns at least one element, so a value with no separator comes back whole.
     */
    val toShort: String get() = to.split(" · ").firstOrNull() ?: to

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id); put("from", from); put("fromAddr", fromAddr); put("to", to)
        put("toAddr", toAddr); put("mi", mi); put("pal", pal); put("cases", cases); put("kg", kg)
        put("eq", eq); put("pick", pick); put("drop", drop); put("pay", pay); put("term", term)
        put("ref", ref); put("note", note); put("city", city); put("who", who)
        put("idType", idType); put("idNo", idNo); put("lat", lat); put("lon", lon)
        put("fromPhone", fromPhone); put("toPhone", toPhone)
        // A null value leaves the key out rather than writing JSON null.
        if (assignedBy != null) put("assignedBy", assignedBy)
    }

    companion object {
        /**
         * Missing keys read as "" or 0, and a NaN lat or lon becomes 0.0. A missing, null or empty
         * assignedBy becomes null, matching how toJson leaves it out.
         */
        fun fromJson(o: JSONObject): Load = Load(
            id = o.optString("id"), from = o.optString("from", "Sample Depot · Springfield"),
            fromAddr = o.optString("fromAddr", "100 Main St, Springfield 00000"), to = o.optString("to"),
            toAddr = o.optString("toAddr"), mi = o.optInt("mi"), pal = o.optInt("pal"), cases = o.optInt("cases"), kg = o.optInt("kg"),
            eq = o.optString("eq"), pick = o.optString("pick"), drop = o.optString("drop"), pay = o.optInt("pay"),
            term = o.optString("term"), ref = o.optString("ref"), note = o.optString("note"), city = o.optString("city"), who = o.optString("who"),
            idType = o.optString("idType"), idNo = o.optString("idNo"), lat = o.optDouble("lat", 0.0).takeIf { !it.isNaN() } ?: 0.0, lon = o.optDouble("lon", 0.0).takeIf { !it.isNaN() } ?: 0.0,
            fromPhone = o.optString("fromPhone"), toPhone = o.optString("toPhone"),
            assignedBy = if (o.isNull("assignedBy")) null else o.optString("assignedBy").ifEmpty { null }
        )
    }
}
