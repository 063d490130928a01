/*
 * Holds the proof-of-delivery progress for one delivery and converts it to and from org.json
 * objects. toJson writes every field, but leaves out the nullable ones while they are null, and it
 * stores the multi-stroke signature as nested arrays of x/y points. fromJson reads each key with a
 * fallback default, so an empty or partial object still gives a usable record. PODRules reads the
 * derived sigTaken and photoCount to decide whether the steps are complete.
 */
package com.zenriro.driver.domain

import org.json.JSONArray
import org.json.JSONObject

data class PODRecord(
    var scanned: Int = 0,
    var rfidDone: Boolean = false,
    var idTaken: Boolean = false,
    var signature: List<List<SigPoint>> = emptyList(),   // çok parça imza
    var photoSlots: List<Boolean> = listOf(false, false, false),
    var sent: Boolean = false,
    var sentAt: Long? = null,
    var idName: String? = null,
    var idType: String? = null,
    var idNo: String? = null,
    var photoFiles: List<String> = listOf("", "", "")     // slot index → dosya adı ("" = boş)
) {
    /**
     * The signature counts as taken once any stroke is present, even a stroke with no points.
     */
    val sigTaken: Boolean get() = signature.isNotEmpty()
    /**
     * Counts the true slots, so with slots [true, false, true] the result is 2.
     */
    val photoCount: Int get() = photoSlots.count { it }

    fun toJson(): JSONObject = JSONObject().apply {
        put("scanned", scanned); put("rfidDone", rfidDone)
        put("idTaken", idTaken); put("sent", sent)
        // Null optional fields are left out, and fromJson turns their absence back into null
        // through has and ifEmpty.
        sentAt?.let { put("sentAt", it) }
        idName?.let { put("idName", it) }; idType?.let { put("idType", it) }; idNo?.let { put("idNo", it) }
        put("photoSlots", JSONArray(photoSlots))
        put("photoFiles", JSONArray(photoFiles))
        // Each stroke becomes an array of {x, y} objects, so two strokes of 3 and 5 points give an
        // outer array holding arrays of 3 and 5 entries.
        val sigArr = signature.map { pts -> JSONArray(pts.map { JSONObject().put("x", it.x).put("y", it.y) }) }
        put("signature", JSONArray(sigArr))
    }

    companion object {
        fun fromJson(o: JSONObject): PODRecord {
            // optJSONArray gives null for an absent key, so a missing array leads to an empty
            // signature and default photo values.
            val photoArr = o.optJSONArray("photoSlots")
            val photoFilesArr = o.optJSONArray("photoFiles")
            val sigArr = o.optJSONArray("signature")
            // Both photo lists are rebuilt to exactly PHOTO_SLOTS entries, which drops extra
            // stored entries and fills missing ones with false or an empty string. Empty ID
            // strings come back as null.
            return PODRecord(
                scanned = o.optInt("scanned"), rfidDone = o.optBoolean("rfidDone"),
                idTaken = o.optBoolean("idTaken"),
                signature = (0 until (sigArr?.length() ?: 0)).map { i ->
                    val pts = sigArr!!.optJSONArray(i)
                    (0 until (pts?.length() ?: 0)).map { j ->
                        val p = pts!!.optJSONObject(j)
                        // A point with no x or y reads as NaN.
                        SigPoint(p.optDouble("x"), p.optDouble("y"))
                    }
                },
                photoSlots = (0 until PODRules.PHOTO_SLOTS).map { photoArr?.optBoolean(it) ?: false },
                sent = o.optBoolean("sent"),
                sentAt = if (o.has("sentAt")) o.optLong("sentAt") else null,
                idName = o.optString("idName").ifEmpty { null },
                idType = o.optString("idType").ifEmpty { null },
                idNo = o.optString("idNo").ifEmpty { null },
                photoFiles = (0 until PODRules.PHOTO_SLOTS).map { photoFilesArr?.optString(it).orEmpty() }
            )
        }
    }
}
