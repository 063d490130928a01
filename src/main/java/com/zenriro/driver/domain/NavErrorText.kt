package com.zenriro.driver.domain

import com.zenriro.driver.app.T
import org.json.JSONObject

/**
 * Converts navigation-service failures (Valhalla) into messages the driver can act on. The raw
 * Valhalla body is opaque (e.g. `{"error_code":171,"error":"No suitable edges near location"}`);
 * this maps the code to a plain-language, actionable description instead of surfacing it verbatim.
 */
object NavErrorText {

    /** Prefix marking a NO-COVERAGE route failure (location outside the server map's roads). */
    const val COVERAGE_MARK = "\u2416"

    /** Prefix marking a missing-location-PERMISSION failure. */
    const val PERMISSION_MARK = "\u2411"

    /** Parses a Valhalla error body into `(errorCode, message)`, or null if it isn't one. */
    fun valhallaError(body: String?): Pair<Int?, String>? {
        if (body.isNullOrBlank()) return null
        // JSONObject throws on non-JSON bodies such as an HTML proxy page; runCatching turns that
        // into null so the caller falls back to the HTTP-status text.
        val json = runCatching { JSONObject(body) }.getOrNull() ?: return null
        // optString yields "" for a missing key, so a body without "error" falls back to its
        // "message" field.
        val message = json.optString("error").ifEmpty { json.optString("message") }
        // A JSON body with neither field is not treated as a routing error.
        if (message.isEmpty()) return null
        // optInt would report a missing code as 0; the has() check keeps an absent code as null.
        val code = if (json.has("error_code")) json.optInt("error_code") else null
        return code to message
    }

    /** Whether this is a location with NO usable road within reach (off the server map). */
    fun isCoverageError(code: Int?, message: String): Boolean {
        // 170 and 171 are the "cannot route from/to here" error codes; 442 (no path) is not.
        if (code in listOf(170, 171)) return true
        // Reached when the code is absent or unlisted; matches on the server's English message
        // text.
        val m = message.lowercase()
        return "no suitable edges" in m || "unconnected regions" in m
    }

    /**
     * Whether this is an IMPOSSIBLE PATH — no legal route connects the endpoints (e.g. a bridge
     * weight limit the truck can't cross, an unavoidable tunnel, disconnected regions).
     */
    fun isNoPath(httpStatus: Int, body: String?, message: String): Boolean {
        // Error codes 442 / 171 / 170 in the body mean the truck can't be routed.
        val code = valhallaError(body)?.first
        if (code == 442 || code == 171 || code == 170) return true
        // A null body contributes nothing; body and message are searched together,
        // case-insensitively.
        val text = ((body ?: "") + " " + message).lowercase()
        if (httpStatus == 400 && ("442" in text || "no path" in text || "impossible" in text)) return true
        // Also matches the Turkish noRoute source text, so an already-formatted no-route message
        // is recognised again.
        return "no path" in text || "442" in text || "impossible" in text ||
            "no suitable edges" in text || "rota bulunamadı" in text
    }

    /** Actionable Turkish description for an HTTP error from the navigation server. */
    fun message(httpStatus: Int, body: String?): String {
        // Auth and gateway statuses win before the body is read, whatever it contains.
        return when (httpStatus) {
            // Navigation-SERVER auth: the key was rejected — not a user error.
            401, 403 -> "${T("Navigasyon anahtarı reddedildi")} (HTTP $httpStatus) · " +
                T("uygulamayı güncelleyin veya yönetime bildirin.")
            in listOf(502, 503, 504) -> "${T("Rota sunucusu hazır değil")} (HTTP $httpStatus) · ${T("harita verisi hazırlanıyor olabilir, biraz sonra yeniden deneyin.")}"
            else -> {
                // Any other status: a parsable error body gives the server message; otherwise only
                // the status number is shown.
                val vp = valhallaError(body)
                if (vp != null) {
                    val (code, msg) = vp
                    if (isCoverageError(code, msg)) {
                        // COVERAGE_MARK prefix lets callers detect this via isCoverageMessage.
                        "$COVERAGE_MARK${T("Rota hesaplanamadı · başlangıç veya varış noktası sunucu haritasının kapsamı dışında")} (ABD Doğu ve Orta: Kuzeydoğu · Ortabatı · Güney eyaletleri) · $msg"
                    } else {
                        "${T("Rota sunucusu hata verdi")} · $msg"
                    }
                } else {
                    "${T("Rota sunucusu hata verdi")} · HTTP $httpStatus"
                }
            }
        }
    }

    fun isCoverageMessage(msg: String): Boolean = msg.startsWith(COVERAGE_MARK)

    /**
     * Strips either marker before display; callers test isCoverageMessage or isPermissionMessage
     * first, because display() drops the marker.
     */
    fun display(msg: String): String = msg.removePrefix(COVERAGE_MARK).removePrefix(PERMISSION_MARK)

    /** Offline / transport failure — the device couldn't reach the server. */
    val offline: String get() = T("Sunucuya ulaşılamadı · ağ bağlantısını denetleyin.")

    /** No device location could be obtained (no GPS fix). */
    val noLocation: String get() = T("Konum alınamadı · GPS sinyalini denetleyin.")

    /** Location permission not granted; marked with PERMISSION_MARK. */
    val noLocationPermission: String
        get() = "$PERMISSION_MARK${T("Konum izni verilmedi · navigasyon konumunuz olmadan başlayamaz.")}"
    fun isPermissionMessage(msg: String): Boolean = msg.startsWith(PERMISSION_MARK)

    /** The ad-hoc destination (delivery address) could not be geocoded to coordinates. */
    val noGeocode: String get() = T("Teslim adresi koordinata çevrilemedi · adresi yönetimle doğrulayın.")

    /** Truck routing found no legal path. */
    val noRoute: String get() = T("Rota bulunamadı.")
}
