package com.zenriro.driver.domain

import org.json.JSONArray
import org.json.JSONObject

/**
 * Yükleme tutanağı. Photo slots and photo files are parallel three-entry lists, as in [PODRecord].
 */
data class LoadingRecord(
    var sent: Boolean = false,
    var sentAt: Long? = null,
    var photoSlots: List<Boolean> = listOf(false, false, false),
    var photoFiles: List<String> = listOf("", "", ""),     // slot index → dosya adı ("" = boş)
    var loaderName: String = "",
    var loaderBadge: String = "",
    var sealNo: String = "",
    var idPhotoFile: String = "",
    var signature: List<List<SigPoint>> = emptyList(),
) {
    val sigTaken: Boolean get() = signature.isNotEmpty()
    val photoCount: Int get() = photoSlots.count { it }

    fun toJson(): JSONObject = JSONObject().apply {
        put("sent", sent)
        sentAt?.let { put("sentAt", it) }
        put("photoSlots", JSONArray(photoSlots))
        put("photoFiles", JSONArray(photoFiles))
        put("loaderName", loaderName); put("loaderBadge", loaderBadge)
        put("sealNo", sealNo); put("idPhotoFile", idPhotoFile)
        val sigArr = signature.map { pts -> JSONArray(pts.map { JSONObject().put("x", it.x).put("y", it.y) }) }
        put("signature", JSONArray(sigArr))
    }

    companion object {
        fun fromJson(o: JSONObject): LoadingRecord {
            val photoArr = o.optJSONArray("photoSlots")
            val photoFilesArr = o.optJSONArray("photoFiles")
            val sigArr = o.optJSONArray("signature")
            return LoadingRecord(
                sent = o.optBoolean("sent"),
                sentAt = if (o.has("sentAt")) o.optLong("sentAt") else null,
                photoSlots = (0 until LoadingRules.PHOTO_SLOTS).map { photoArr?.optBoolean(it) ?: false },
                photoFiles = (0 until LoadingRules.PHOTO_SLOTS).map { photoFilesArr?.optString(it).orEmpty() },
                loaderName = o.optString("loaderName"), loaderBadge = o.optString("loaderBadge"),
                sealNo = o.optString("sealNo"), idPhotoFile = o.optString("idPhotoFile"),
                signature = (0 until (sigArr?.length() ?: 0)).map { i ->
                    val pts = sigArr!!.optJSONArray(i)
                    (0 until (pts?.length() ?: 0)).map { j ->
                        val p = pts!!.optJSONObject(j)
                        SigPoint(p.optDouble("x"), p.optDouble("y"))
                    }
                },
            )
        }
    }
}
