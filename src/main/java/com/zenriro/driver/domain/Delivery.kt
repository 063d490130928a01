/*
 * Holds one delivery as an immutable record, derives short display strings from its fields, and
 * converts it to and from a JSON object. toJson and fromJson use the same keys, so a record
 * written by one is read back field for field by the other.
 */
package com.zenriro.driver.domain

import org.json.JSONObject

data class Delivery(
    val id: String, val cust: String, val addr: String, val when_: String,
    val cases: Int, val exp: Int, val read: Int = 0, val carrier: String,
    val who: String = "", val idType: String = "", val idNo: String = "",
    val geo: String = "—",
    val lat: Double = 0.0, val lon: Double = 0.0,
    val mi: Int = 0, val prog: Double = 0.0, val prod: String = "", val cont: String = "",
    val drvId: Boolean = false, val drvSig: Boolean = false, val drvPhoto: Int = 0,
    val fromName: String = "", val fromAddr: String = "", val fromPhone: String = "", val toPhone: String = ""
) {
    /**
     * Keeps the text before the first " · " separator, or the whole customer string when there is
     * none.
     */
    val custShort get() = cust.split(" · ").firstOrNull() ?: cust
    /**
     * Takes the second " · " segment, so "Acme · Van 3" yields "Van 3"; with no separator it falls
     * back to the whole carrier string.
     */
    val vehicle get() = carrier.split(" · ").getOrNull(1) ?: carrier
    val addrNoCountry get() = addr.replace(" · USA", "")

    /** "City ST" parsed from the street address; empty parts are skipped. */
    val cityShort get() =
        USAddress.parse(addr).let { listOf(it.city, it.state) }.filter { it.isNotEmpty() }.joinToString(" ")

    fun toJson() = JSONObject().apply {
        put("id", id); put("cust", cust); put("addr", addr); put("when", when_); put("cases", cases)
        put("exp", exp); put("read", read); put("carrier", carrier); put("who", who)
        put("idType", idType); put("idNo", idNo); put("geo", geo)
        // The mi field is written under the key "km", and fromJson reads "km" back into mi, so
        // both sides must change together.
        put("lat", lat); put("lon", lon); put("km", mi); put("prog", prog)
        put("prod", prod); put("cont", cont)
        put("drvId", drvId); put("drvSig", drvSig); put("drvPhoto", drvPhoto)
        put("fromName", fromName); put("fromAddr", fromAddr); put("fromPhone", fromPhone); put("toPhone", toPhone)
    }

    companion object {
        /**
         * Missing keys take the optX fallbacks: empty strings, 0, 0.0 and false, with geo falling
         * back to "—" to match the constructor default.
         */
        fun fromJson(o: JSONObject) = Delivery(
            o.optString("id"), o.optString("cust"), o.optString("addr"), o.optString("when"),
            o.optInt("cases"), o.optInt("exp"), o.optInt("read"), o.optString("carrier"),
            o.optString("who"), o.optString("idType"), o.optString("idNo"), o.optString("geo", "—"),
            o.optDouble("lat", 0.0), o.optDouble("lon", 0.0),
            o.optInt("km"), o.optDouble("prog", 0.0), o.optString("prod"), o.optString("cont"),
            o.optBoolean("drvId"), o.optBoolean("drvSig"), o.optInt("drvPhoto"),
            o.optString("fromName"), o.optString("fromAddr"), o.optString("fromPhone"), o.optString("toPhone")
        )
    }
}
