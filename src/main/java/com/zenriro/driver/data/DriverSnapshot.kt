/*
 * Holds a driver's saved app state and converts it to and from an org.json tree. toJson writes
 * scalar fields directly, maps as JSON objects under their own keys, and lists as arrays in order.
 * Each nested value is encoded and decoded by its own type's toJson and fromJson. fromJson starts
 * from a default snapshot and fills in only the sections present, so a partial or older object
 * still loads.
 */
package com.zenriro.driver.data

import com.zenriro.driver.domain.Delivery
import com.zenriro.driver.domain.DriverProfile
import com.zenriro.driver.domain.Load
import com.zenriro.driver.domain.LoadingRecord
import com.zenriro.driver.domain.Notif
import com.zenriro.driver.domain.OutboxEntry
import com.zenriro.driver.domain.PODRecord
import com.zenriro.driver.domain.PendingUpload
import com.zenriro.driver.domain.Trip
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Every field is a var with a default, so fromJson can build an empty instance and assign or
 * append into it section by section.
 */
data class DriverSnapshot(
    var cfg: DriverConfig = DriverConfig(),
    var screen: String = "home",
    var boardAccepted: MutableMap<String, Long> = mutableMapOf(),
    var extraDeliveries: MutableList<Delivery> = mutableListOf(),
    var selectedID: String = "",
    var trips: MutableMap<String, Trip> = mutableMapOf(),
    var pods: MutableMap<String, PODRecord> = mutableMapOf(),
    var loadings: MutableMap<String, LoadingRecord> = mutableMapOf(),
    var queue: MutableList<OutboxEntry> = mutableListOf(),
    var podStep: Int = 0,
    var podJob: String? = null,
    var notifs: MutableList<Notif> = mutableListOf(),
    var profile: DriverProfile? = null,
    var loads: MutableList<Load> = mutableListOf(),
    var loadsFetchedAt: Long? = null,
    var pendingUploads: MutableList<PendingUpload> = mutableListOf(),
    var failedAttempts: Int = 0,
    var lockedUntil: Long? = null,
) {
    /**
     * Nullable fields are left out when null instead of being written as JSON null; fromJson reads
     * an absent key back as null.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val o = JSONObject()
        o.put("cfg", cfg.toJson())
        o.put("screen", screen)
        o.put("selectedID", selectedID)
        o.put("podStep", podStep)
        podJob?.let { o.put("podJob", it) }
        o.put("failedAttempts", failedAttempts)
        lockedUntil?.let { o.put("lockedUntil", it) }
        loadsFetchedAt?.let { o.put("loadsFetchedAt", it) }
        profile?.let { o.put("profile", it.toJson()) }

        // Map keys are kept as the JSON object's keys, so a key must be unique, which a Kotlin map
        // already guarantees.
        val boardObj = JSONObject()
        for ((k, v) in boardAccepted) boardObj.put(k, v)
        o.put("boardAccepted", boardObj)

        o.put("extraDeliveries", JSONArray(extraDeliveries.map { it.toJson() }))

        val tripsObj = JSONObject()
        for ((k, v) in trips) tripsObj.put(k, v.toJson())
        o.put("trips", tripsObj)

        val podsObj = JSONObject()
        for ((k, v) in pods) podsObj.put(k, v.toJson())
        o.put("pods", podsObj)

        val loadingsObj = JSONObject()
        for ((k, v) in loadings) loadingsObj.put(k, v.toJson())
        o.put("loadings", loadingsObj)

        // Lists keep their order in the arrays, so the queue and uploads come back in the same
        // sequence after a reload.
        o.put("queue", JSONArray(queue.map { it.toJson() }))
        o.put("notifs", JSONArray(notifs.map { it.toJson() }))
        o.put("loads", JSONArray(loads.map { it.toJson() }))
        o.put("pendingUploads", JSONArray(pendingUploads.map { it.toJson() }))
        return o
    }

    companion object {
        @Throws(JSONException::class)
        fun fromJson(o: JSONObject): DriverSnapshot {
            val s = DriverSnapshot()
            s.cfg = o.optJSONObject("cfg")?.let { DriverConfig.fromJson(it) } ?: DriverConfig()
            s.screen = o.optString("screen", "home")
            s.selectedID = o.optString("selectedID")
            s.podStep = o.optInt("podStep")
            // optString returns an empty string for an absent key, and takeIf turns that into
            // null, matching how toJson omits a null podJob.
            s.podJob = o.optString("podJob").takeIf { it.isNotEmpty() }
            s.failedAttempts = o.optInt("failedAttempts")
            // The has check is needed because optLong returns 0 for a missing key, which would
            // otherwise load as a lock time of 0 instead of no lock.
            s.lockedUntil = if (o.has("lockedUntil")) o.optLong("lockedUntil") else null
            s.loadsFetchedAt = if (o.has("loadsFetchedAt")) o.optLong("loadsFetchedAt") else null
            s.profile = o.optJSONObject("profile")?.let { DriverProfile.fromJson(it) }

            // optLong gives 0 for a value that is not numeric, so such an entry loads as 0 rather
            // than failing.
            o.optJSONObject("boardAccepted")?.let { obj ->
                obj.keys().forEach { k -> s.boardAccepted[k] = obj.optLong(k) }
            }
            o.optJSONObject("trips")?.let { obj ->
                obj.keys().forEach { k -> s.trips[k] = Trip.fromJson(obj.getJSONObject(k)) }
            }
            o.optJSONObject("pods")?.let { obj ->
                obj.keys().forEach { k -> s.pods[k] = PODRecord.fromJson(obj.getJSONObject(k)) }
            }
            o.optJSONObject("loadings")?.let { obj ->
                obj.keys().forEach { k -> s.loadings[k] = LoadingRecord.fromJson(obj.getJSONObject(k)) }
            }
            // Entries are appended to the default empty lists, so index i in the array becomes
            // position i in the list.
            o.optJSONArray("extraDeliveries")?.let { a ->
                for (i in 0 until a.length()) s.extraDeliveries.add(Delivery.fromJson(a.getJSONObject(i)))
            }
            o.optJSONArray("queue")?.let { a ->
                for (i in 0 until a.length()) s.queue.add(OutboxEntry.fromJson(a.getJSONObject(i)))
            }
            o.optJSONArray("notifs")?.let { a ->
                for (i in 0 until a.length()) s.notifs.add(Notif.fromJson(a.getJSONObject(i)))
            }
            o.optJSONArray("loads")?.let { a ->
                for (i in 0 until a.length()) s.loads.add(Load.fromJson(a.getJSONObject(i)))
            }
            o.optJSONArray("pendingUploads")?.let { a ->
                for (i in 0 until a.length()) s.pendingUploads.add(PendingUpload.fromJson(a.getJSONObject(i)))
            }
            return s
        }
    }
}
