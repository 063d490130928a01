/*
 * A notification record that round-trips through JSON. fromJson fills each missing field with a
 * default: a fresh random id, the current time, SYS for a missing or unknown kind, empty text and
 * unread.
 */
package com.zenriro.driver.domain

import java.util.UUID
import org.json.JSONObject

data class Notif(
    val id: String = UUID.randomUUID().toString(),
    val kind: Kind,
    val title: String,
    val body: String,
    val time: Long = System.currentTimeMillis(),
    var read: Boolean = false
) {
    enum class Kind { LOAD, JOB, SYS }

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id); put("kind", kind.name); put("title", title); put("body", body)
        put("time", time); put("read", read)
    }

    companion object {
        fun fromJson(o: JSONObject): Notif = Notif(
            id = o.optString("id", UUID.randomUUID().toString()),
            kind = runCatching { Kind.valueOf(o.optString("kind", "SYS")) }.getOrDefault(Kind.SYS),
            title = o.optString("title"),
            body = o.optString("body"),
            time = o.optLong("time", System.currentTimeMillis()),
            read = o.optBoolean("read")
        )
    }
}
