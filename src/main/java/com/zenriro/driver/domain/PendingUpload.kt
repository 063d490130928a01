/*
 * Stores one upload-queue entry with its local file name, tag, MIME type and retry count, and
 * converts it to and from JSON.
 */
package com.zenriro.driver.domain

import org.json.JSONObject

/** Yükleme kuyruğu kaydı: yerel dosya + etiket. */
data class PendingUpload(
    val fileName: String,        // yerel dosya adı
    val tag: String,
    val contentType: String,     // MIME türü
    var attempts: Int = 0
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("fileName", fileName); put("tag", tag)
        put("contentType", contentType); put("attempts", attempts)
    }

    companion object {
        /**
         * A missing contentType falls back to image/jpeg and missing attempts fall back to 0. A
         * missing name or tag becomes an empty string.
         */
        fun fromJson(o: JSONObject) =
            PendingUpload(o.optString("fileName"), o.optString("tag"),
                o.optString("contentType", "image/jpeg"), o.optInt("attempts"))
    }
}
