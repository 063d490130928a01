/*
 * Models a queued driver event and converts it to and from a JSON object so entries can be
 * persisted. Each entry has a kind with a wire string, a delivery state, a retry attempt counter
 * and a flat payload. toJson writes every field, and fromJson rebuilds an entry with defaults for
 * any missing key.
 */
package com.zenriro.driver.domain

import java.util.UUID
import org.json.JSONObject

/**
 * One queued driver event. The payload is a string map so the entry can be stored and
 * restored as a single JSON object.
 */
data class OutboxEntry(
    val id: String = UUID.randomUUID().toString(),
    val kind: Kind,
    val title: String,
    val detail: String,
    var count: Int = 1,
    val createdAt: Long = System.currentTimeMillis(),
    var state: State = State.QUEUED,
    var attempts: Int = 0,
    val payload: Map<String, String> = emptyMap()
) {
    enum class State { QUEUED, SENDING, FAILED, SENT }

    enum class Kind(val wire: String) {
        LOAD_ACCEPT("load_accept"),
        DELIVERY_ACCEPT("delivery_accept"),
        TELEMETRY("telemetry"),
        NAV_LEG("nav_leg"),
        POD_SCAN("pod_scan"),
        POD_IDENTITY("pod_identity"),
        POD_SIGNATURE("pod_signature"),
        POD_PHOTO("pod_photo"),
        LOADING("loading"),
        DELIVERY_CLOSE("delivery_close"),
        PIN_CHANGE("pin_change"),
        AUDIT("audit");

        companion object {
            /**
             * Any unrecognised wire string maps to AUDIT, so unknown kinds are kept rather than
             * rejected.
             */
            fun of(w: String) = entries.firstOrNull { it.wire == w } ?: AUDIT
        }
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id); put("kind", kind.wire); put("title", title); put("detail", detail)
        // State is stored by its enum name while kind is stored by its wire string, and fromJson
        // reads each back the same way.
        put("count", count); put("createdAt", createdAt); put("state", state.name)
        put("attempts", attempts); put("payload", JSONObject(payload))
    }

    companion object {
        fun fromJson(o: JSONObject): OutboxEntry {
            val p = o.optJSONObject("payload")
            // A missing payload object gives an empty map, and every value is read back through
            // optString, so non-string values come back in string form.
            val map = buildMap { p?.keys()?.forEach { put(it, p.optString(it)) } }
            return OutboxEntry(
                id = o.optString("id", UUID.randomUUID().toString()),
                kind = Kind.of(o.optString("kind")),
                title = o.optString("title"), detail = o.optString("detail"),
                count = o.optInt("count", 1), createdAt = o.optLong("createdAt", System.currentTimeMillis()),
                // an unknown state name falls back to QUEUED
                state = runCatching { State.valueOf(o.optString("state", "QUEUED")) }.getOrDefault(State.QUEUED),
                attempts = o.optInt("attempts", 0), payload = map
            )
        }
    }
}
