/*
 * Stand-in for the dispatch server (/api/...) and the routing server (/route) of the Driver app,
 * for tests and the start command. It keeps real state in memory: drivers and loads seeded from
 * drivers.json and loads.json next to this file, tokens, jobs, queue entries, photos, push tokens
 * and registrations. /operator/... calls play the dispatch office (approve, assign, withdraw ...).
 *
 * Alone: java -cp <test class path> com.zenriro.driver.stubs.StubServerKt [port]   (default 8787)
 */
package com.zenriro.driver.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every HTTP exchange passes through one synchronized handler, which runs route, turns any thrown
 * exception into a 500 carrying the exception text, and always writes a JSON body. route finds the
 * caller from X-Scan-Token, looked up through tokens and then drivers, or from a Bearer
 * registration token, and then dispatches on the path. The /route, login, register and /operator
 * calls need neither token, while other /api calls get a 401 when no driver matches. Drivers,
 * jobs, sync entries, photos and registrations live only in these maps, so all of it is lost when
 * the server stops. The public operator methods lock on the same instance as the handler, so tests
 * can call them directly between requests.
 */
class StubServer(port: Int = 0, seedDir: File = File("stubs/server")) {

    class Driver(
        val code: String, var pin: String, val name: String, val carrier: String, val vehicle: String,
        var pinChanged: Boolean, val closed: Boolean = false, var fails: Int = 0, var lockedUntil: Long = 0,
    )

    /** A load held by a driver; id = "DLV-" + the load number. */
    class Job(
        val id: String, val driver: String, val load: JSONObject,
        var state: String = "accepted", var prog: Double = 0.0, var leg: String = "", var loading: JSONObject? = null,
    ) {
        fun json(): JSONObject = JSONObject().put("id", id).put("state", state).put("prog", prog)
            .put("load", load).put("leg", leg).apply { loading?.let { put("loading", it) } }
    }

    class Application(
        val id: String, val token: String, val body: JSONObject, val docs: MutableMap<String, String> = linkedMapOf(),
        var status: String = "submitted", var note: String = "",
        var code: String = "", var vehicleNo: String = "", var tempPin: String = "",
    )

    val drivers = linkedMapOf<String, Driver>()
    val loads = linkedMapOf<String, JSONObject>()
    val jobs = linkedMapOf<String, Job>()
    val tokens = hashMapOf<String, String>()          // device token → access code
    val entries = linkedMapOf<String, JSONObject>()    // sync entries by id
    val photos = linkedMapOf<String, ByteArray>()      // X-Photo-Tag → JPEG bytes
    val pushTokens = hashMapOf<String, String>()
    val applications = linkedMapOf<String, Application>()

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val baseURL: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        val d = seed(seedDir, "drivers.json")
        for (i in 0 until d.length()) d.getJSONObject(i).let {
            drivers[it.getString("code")] = Driver(it.getString("code"), it.getString("pin"), it.optString("name"),
                it.optString("carrier"), it.optString("vehicle"), it.optBoolean("pinChanged"), it.optBoolean("closed"))
        }
        val l = seed(seedDir, "loads.json")
        for (i in 0 until l.length()) l.getJSONObject(i).let { loads[it.getString("id")] = it }
        server.createContext("/") { ex -> handle(ex) }
    }

    fun start() = server.start()
    fun stop() = server.stop(0)

    private fun seed(dir: File, name: String): JSONArray {
        val f = File(dir, name)
        val text = if (f.exists()) f.readText()
        else StubServer::class.java.getResourceAsStream(name)?.bufferedReader()?.use { it.readText() } ?: "[]"
        return JSONArray(text)
    }

    // ── HTTP ────────────────────────────────────────────────────────────────

    private class Reply(val status: Int, val body: JSONObject)

    private fun ok(body: JSONObject = JSONObject().put("ok", true)) = Reply(200, body)
    private fun err(status: Int, text: String) = Reply(status, JSONObject().put("error", text))

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val r = try {
            route(ex)
        } catch (e: Exception) {
            err(500, e.toString())
        }
        val bytes = r.body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(r.status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): Reply {
        val path = ex.requestURI.path.replace(Regex("/+"), "/")
        val post = ex.requestMethod == "POST"
        val raw = ex.requestBody.use { it.readBytes() }
        val json = runCatching { JSONObject(String(raw, Charsets.UTF_8)) }.getOrNull() ?: JSONObject()
        val driver = tokens[ex.requestHeaders.getFirst("X-Scan-Token").orEmpty()]?.let { drivers[it] }
        val application = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
            .let { t -> applications.values.firstOrNull { it.token == t } }
        return when {
            post && path == "/route" -> StubRoute.answer(json).let { Reply(it.first, it.second) }
            post && path == "/api/driver/login" -> login(json)
            post && path == "/api/driver/register" -> register(json)
            path == "/api/driver/register/doc" || path == "/api/driver/register/status" -> when {
                application == null -> err(401, "Başvuru jetonu geçersiz")
                post -> registerDoc(application, json)
                else -> ok(statusJson(application))
            }
            path.startsWith("/operator/") -> operator(path.removePrefix("/operator/"), json)
            !path.startsWith("/api/") -> err(404, "Bulunamadı: $path")
            driver == null -> err(401, "Cihaz jetonu geçersiz")
            post && path == "/api/driver/pin" -> changePin(driver, json)
            path == "/api/driver/board" -> ok(board(driver.code))
            post && path.startsWith("/api/driver/loads/") && path.endsWith("/accept") ->
                accept(driver.code, path.removePrefix("/api/driver/loads/").removeSuffix("/accept"))
            post && path == "/api/sync" -> ok(sync(driver.code, json))
            post && path == "/api/photo" -> {
                val tag = ex.requestHeaders.getFirst("X-Photo-Tag").orEmpty()
                if (tag.isEmpty() || raw.isEmpty()) err(400, "Fotoğraf etiketi veya verisi yok")
                else { photos[tag] = raw; ok(JSONObject().put("tag", tag).put("bytes", raw.size)) }
            }
            post && path == "/api/driver/push-token" -> { pushTokens[driver.code] = json.optString("token"); ok() }
            else -> err(404, "Bulunamadı: $path")
        }
    }

    // ── Driver calls ────────────────────────────────────────────────────────

    private fun login(j: JSONObject): Reply {
        val d = drivers[j.optString("code").trim().uppercase()] ?: return err(401, "Kod veya PIN hatalı")
        if (d.closed) return err(403, "Hesap kapatıldı")
        val now = System.currentTimeMillis()
        if (d.lockedUntil > now) return err(423, "Çok fazla hatalı deneme · 15 dakika sonra yeniden deneyin")
        if (j.optString("pin") != d.pin) {
            d.fails++
            if (d.fails < MAX_FAILS) return err(401, "Kod veya PIN hatalı")
            d.fails = 0; d.lockedUntil = now + LOCK_MS
            return err(423, "Çok fazla hatalı deneme · 15 dakika sonra yeniden deneyin")
        }
        d.fails = 0
        val token = "tok-" + UUID.randomUUID()
        tokens[token] = d.code
        return ok(JSONObject().put("token", token).put("profile", JSONObject().put("name", d.name)
            .put("carrier", d.carrier).put("vehicle", d.vehicle).put("code", d.code).put("pinChanged", d.pinChanged)))
    }

    private fun changePin(d: Driver, j: JSONObject): Reply {
        if (j.optString("current") != d.pin) return err(403, "Mevcut PIN hatalı")
        val next = j.optString("next")
        if (next.length != 6 || !next.all { it.isDigit() }) return err(400, "Yeni PIN 6 hane olmalı")
        d.pin = next; d.pinChanged = true
        return ok()
    }

    private fun jobOf(loadId: String) = jobs.values.firstOrNull { it.load.optString("id") == loadId }
    private fun openJob(code: String) = jobs.values.firstOrNull { it.driver == code && it.state != "delivered" }

    @Synchronized
    fun board(code: String): JSONObject = JSONObject()
        .put("open", JSONArray(loads.values.filter { jobOf(it.optString("id")) == null }))
        .put("jobs", JSONArray(jobs.values.filter { it.driver == code }.map { it.json() }))

    private fun newJob(code: String, load: JSONObject): Job {
        val id = load.optString("id")
        val job = Job("DLV-" + id.removePrefix("LD-"), code, JSONObject(load.toString()))
        jobs[job.id] = job
        return job
    }

    private fun accept(code: String, loadId: String): Reply {
        val load = loads[loadId] ?: return err(404, "İlan bulunamadı · $loadId")
        val held = jobOf(loadId)
        if (held != null && held.driver == code) return ok(JSONObject().put("job", held.json()))
        if (held != null) return err(409, "İlan başka bir sürücüye verildi · $loadId")
        openJob(code)?.let {
            return Reply(409, JSONObject().put("error", "Önce sıradaki işi teslim edin · ${it.id}").put("reason", "open_job"))
        }
        return ok(JSONObject().put("job", newJob(code, load).json()))
    }

    /** Each entry is stored once by its id; known ids come back as duplicate. */
    private fun sync(code: String, j: JSONObject): JSONObject {
        val accepted = JSONArray(); val duplicate = JSONArray()
        val list = j.optJSONArray("entries") ?: JSONArray()
        for (i in 0 until list.length()) {
            val e = list.optJSONObject(i) ?: continue
            val id = e.optString("id")
            if (id.isEmpty()) continue
            if (entries.containsKey(id)) { duplicate.put(id); continue }
            entries[id] = JSONObject(e.toString()).put("device", j.optString("device")).put("driver", code)
            apply(code, e.optString("kind"), e.optJSONObject("payload") ?: JSONObject())
            accepted.put(id)
        }
        return JSONObject().put("accepted", accepted).put("duplicate", duplicate)
    }

    private fun apply(code: String, kind: String, p: JSONObject) {
        if (kind == "load_accept") {
            val load = loads[p.optString("load")] ?: return
            if (jobOf(load.optString("id")) == null && openJob(code) == null) newJob(code, load)
            return
        }
        val job = jobs[p.optString("delivery")]?.takeIf { it.driver == code } ?: return
        when (kind) {
            "telemetry" -> if (job.state != "delivered") {
                p.optString("state").takeIf { it.isNotEmpty() }?.let { job.state = it }
                p.optString("prog").toDoubleOrNull()?.let { job.prog = it }
                p.optString("leg").takeIf { it.isNotEmpty() }?.let { job.leg = it }
            }
            "nav_leg" -> job.leg = p.optString("leg")
            "loading" -> job.loading = JSONObject(p.toString())
            "delivery_close" -> { job.state = "delivered"; job.prog = 100.0 }
        }
    }

    // ── Registration ────────────────────────────────────────────────────────

    private fun register(j: JSONObject): Reply {
        if (j.length() == 0) return err(400, "Başvuru boş")
        val a = Application("APP-" + (1001 + applications.size), "reg-" + UUID.randomUUID(), j)
        applications[a.id] = a
        return ok(JSONObject().put("token", a.token).put("application", JSONObject().put("id", a.id).put("status", a.status)))
    }

    /** Stores one document; once every kind listed in the application is in, it goes to review. */
    private fun registerDoc(a: Application, j: JSONObject): Reply {
        val kind = j.optString("kind"); val data = j.optString("data")
        if (kind.isEmpty() || data.isEmpty()) return err(400, "Belge türü veya verisi yok")
        a.docs[kind] = data
        val wanted = a.body.optJSONArray("docs") ?: JSONArray()
        if (a.status == "submitted" && (0 until wanted.length()).all { a.docs.containsKey(wanted.optString(it)) }) a.status = "review"
        return ok(JSONObject().put("kind", kind).put("docs", JSONArray(a.docs.keys)))
    }

    private fun statusJson(a: Application) = JSONObject().put("status", a.status).put("note", a.note)
        .put("docs", JSONArray(a.docs.keys)).apply {
            if (a.status == "approved") put("code", a.code).put("vehicleNo", a.vehicleNo).put("tempPin", a.tempPin)
        }

    // ── Operator (dispatch office) ──────────────────────────────────────────

    /** Approves an application (the latest open one when id is blank) and opens the driver's account. */
    @Synchronized
    fun approve(id: String = "", code: String = "", pin: String = ""): Application? {
        val a = applications[id] ?: applications.values.lastOrNull { it.status == "submitted" || it.status == "review" } ?: return null
        var n = 5001
        while (drivers.containsKey("OL-DRV-$n")) n++
        a.code = code.ifEmpty { "OL-DRV-$n" }
        a.vehicleNo = a.code.substringAfterLast('-')
        a.tempPin = pin.ifEmpty { generateSequence { (100000..999999).random().toString() }.first { it.toSet().size > 1 } }
        a.status = "approved"; a.note = ""
        val p = a.body.optJSONObject("personal") ?: JSONObject()
        val unit = a.body.optJSONObject("vehicle")?.optString("unit").orEmpty()
        drivers[a.code] = Driver(a.code, a.tempPin, "${p.optString("firstName")} ${p.optString("lastName")}".trim(),
            "Northwind Freight", unit.ifEmpty { "Truck ${a.vehicleNo}" }, pinChanged = false)
        return a
    }

    @Synchronized
    fun reject(id: String = "", note: String = ""): Application? {
        val a = applications[id] ?: applications.values.lastOrNull { it.status == "submitted" || it.status == "review" } ?: return null
        a.status = "rejected"; a.note = note
        return a
    }

    /** Gives an open load to a driver as a job; the load carries assignedBy. */
    @Synchronized
    fun assign(loadId: String, code: String, by: String = "Dispatch"): Job? {
        val load = loads[loadId] ?: return null
        if (jobOf(loadId) != null) return null
        return newJob(code, JSONObject(load.toString()).put("assignedBy", by.ifEmpty { "Dispatch" }))
    }

    /** Takes a job back from its driver; the load is open again. */
    @Synchronized
    fun withdraw(jobId: String): Boolean = jobs.remove(jobId) != null

    /** Another driver takes an open load. */
    @Synchronized
    fun take(loadId: String, code: String = "OL-DRV-0000"): Job? =
        loads[loadId]?.takeIf { jobOf(loadId) == null }?.let { newJob(code, it) }

    @Synchronized
    fun addLoad(load: JSONObject) { loads[load.getString("id")] = load }

    private fun operator(op: String, j: JSONObject): Reply = when (op) {
        "approve" -> approve(j.optString("id"), j.optString("code"), j.optString("pin"))?.let {
            ok(JSONObject().put("id", it.id).put("code", it.code).put("vehicleNo", it.vehicleNo).put("tempPin", it.tempPin))
        } ?: err(404, "Başvuru yok")
        "reject" -> reject(j.optString("id"), j.optString("note"))?.let { ok(JSONObject().put("id", it.id)) } ?: err(404, "Başvuru yok")
        "assign" -> assign(j.optString("load"), j.optString("driver"), j.optString("by"))
            ?.let { ok(JSONObject().put("job", it.json())) } ?: err(409, "İlan açık değil")
        "withdraw" -> if (withdraw(j.optString("job"))) ok() else err(404, "İş yok")
        "take" -> take(j.optString("load"), j.optString("driver").ifEmpty { "OL-DRV-0000" })
            ?.let { ok(JSONObject().put("job", it.json())) } ?: err(409, "İlan açık değil")
        "revoke" -> if (tokens.values.removeAll { it == j.optString("driver") }) ok() else err(404, "Oturum yok")
        "load" -> if (j.optString("id").isEmpty()) err(400, "id yok") else { addLoad(j); ok() }
        "state" -> ok(JSONObject()
            .put("jobs", JSONArray(jobs.values.map { it.json().put("driver", it.driver) }))
            .put("entries", JSONArray(entries.values))
            .put("photos", JSONObject(photos.mapValues { it.value.size }))
            .put("pushTokens", JSONObject(pushTokens as Map<*, *>))
            .put("drivers", JSONArray(drivers.values.map { JSONObject().put("code", it.code).put("pinChanged", it.pinChanged) }))
            .put("applications", JSONArray(applications.values.map { statusJson(it).put("id", it.id) })))
        else -> err(404, "Bulunamadı: /operator/$op")
    }

    companion object {
        const val MAX_FAILS = 30
        const val LOCK_MS = 15 * 60_000L
    }
}

fun main(args: Array<String>) {
    val s = StubServer(args.firstOrNull()?.toIntOrNull() ?: 8787)
    s.start()
    println("Stub server: ${s.baseURL}  (routing: ${s.baseURL}/route)")
}
