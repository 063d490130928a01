/*
 * Wraps the driver backend's JSON endpoints in suspend functions that each switch to the IO
 * dispatcher and, except for photo upload, delegate to the private call helper. The helper builds
 * the URL from the trimmed base URL, sets headers, writes an optional JSON body and folds the
 * response into a Result. Public methods then map that Result into typed values such as Login,
 * Board, AcceptOutcome or SyncResult; login, board and sync pair the raw Result with null when the
 * status is not 2xx or the body is not a JSON object. Photo upload streams a file itself and
 * reports only success. The two JSONArray extensions at the end turn nullable arrays into lists,
 * treating null as empty.
 */
package com.zenriro.driver.data

import com.zenriro.driver.domain.DriverProfile
import com.zenriro.driver.domain.Load
import com.zenriro.driver.domain.OutboxEntry
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * APIClient — `/api/driver/...` wrapper around [HttpURLConnection]. Authenticated calls
 * send the `X-Scan-Token` header; every call returns a [Result] with the status, the
 * parsed body and the raw text. Connection failures come back as status 0.
 */
class APIClient(
    val baseURL: String,
    val token: String,
    val deviceCode: String,
) {
    /** True when both the base URL and the token are non-blank. */
    val isConfigured get() = baseURL.isNotBlank() && token.isNotBlank()

    /**
     * status is the HTTP code, or 0 when the request threw. body is null whenever the text does
     * not parse as a JSON object, for example an empty reply or a JSON array.
     */
    data class Result(val status: Int, val body: JSONObject?, val raw: String = "") {
        val ok get() = status in 200..299
        // Yields the body's "error" string only when non-empty, so a missing key, an empty value
        // or a null body all give null and callers fall back to an "HTTP <code>" message.
        val error get() = body?.optString("error")?.takeIf { it.isNotEmpty() }
    }

    /** Low-level call. `auth` false for PIN login (identifies by code + PIN). */
    private fun call(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        auth: Boolean = true,
        bearer: String? = null,
        headers: Map<String, String> = emptyMap(),
        timeoutMs: Int = 12_000,
    ): Result {
        // Trailing slashes are stripped so a base ending in '/' plus a path starting with '/'
        // gives a single slash. URL construction and openConnection run outside the try, so an
        // invalid base URL throws to the caller rather than becoming status 0.
        val url = URL(baseURL.trim().trimEnd('/') + path)
        val conn = url.openConnection() as HttpURLConnection
        return try {
            conn.apply {
                requestMethod = method
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                setRequestProperty("Accept", "application/json")
                // The scan token is sent only when auth is true and the token is non-blank. Login
                // and registration pass auth false, and registration authenticates through the
                // bearer header instead.
                if (auth && token.isNotBlank()) setRequestProperty("X-Scan-Token", token)
                if (bearer != null) setRequestProperty("Authorization", "Bearer $bearer")
                // Extra headers are applied after the defaults, and setRequestProperty replaces
                // earlier values, so a caller-supplied Accept would override the default.
                headers.forEach { (name, value) -> setRequestProperty(name, value) }
                // All headers, including Content-Type, are set before outputStream is opened,
                // because opening it starts the request.
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
            }
            // Reading responseCode completes the exchange. For non-2xx statuses the text comes
            // from errorStream, which can be null, and then text is empty.
            val status = conn.responseCode
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            // A non-JSON reply keeps its text in raw while body becomes null.
            Result(status, runCatching { JSONObject(text) }.getOrNull(), text)
        } catch (e: Exception) {
            // Any exception thrown while sending or reading, such as a timeout, maps to status 0
            // with the exception message as error, or a fixed fallback text when there is none.
            // raw stays empty.
            Result(0, JSONObject().put("error", e.message ?: "bağlantı hatası"))
        } finally {
            // disconnect runs on every path, after the response has been fully read.
            conn.disconnect()
        }
    }

    // ── Auth ────────────────────────────────────────────────────────────────

    data class Login(val token: String, val profile: DriverProfile, val pinChanged: Boolean)

    /** POST /api/driver/login — code + PIN, unauthenticated. */
    suspend fun login(code: String, pin: String, model: String, os: String, appVersion: String): Pair<Result, Login?> =
        withContext(Dispatchers.IO) {
            /**
             * Credentials go in the JSON body and device model, OS and app version go in headers.
             * No scan token is sent.
             */
            val r = call(
                "/api/driver/login", "POST",
                JSONObject().put("code", code).put("pin", pin), auth = false,
                headers = mapOf("X-Device-Model" to model, "X-Device-OS" to os, "X-App-Version" to appVersion),
            )
            val body = r.body
            /**
             * A failed status or an unparseable body returns the raw Result with no Login, so the
             * caller can read r.error.
             */
            if (!r.ok || body == null) return@withContext r to null
            /**
             * A missing profile object yields an empty one, so every field below takes its
             * fallback.
             */
            val p = body.optJSONObject("profile") ?: JSONObject()
            /**
             * A blank carrier falls back to a fixed name. A blank vehicle is built from the text
             * after the last '-' of the profile's code: "DRV-42" gives "42", and a code without
             * '-' is used whole. accessCode falls back to the code typed at login.
             */
            val profile = DriverProfile(
                name = p.optString("name"),
                carrier = p.optString("carrier").ifEmpty { "Northwind Freight" },
                vehicle = p.optString("vehicle").ifEmpty { "araç ${p.optString("code").substringAfterLast('-')}" },
                accessCode = p.optString("code", code),
            )
            /**
             * A missing token becomes an empty string rather than a failure, and pinChanged
             * defaults to false.
             */
            r to Login(
                token = body.optString("token"),
                profile = profile,
                pinChanged = p.optBoolean("pinChanged"),
            )
        }

    /** POST /api/driver/pin — current + next PIN. */
    suspend fun changePin(current: String, next: String): Result = withContext(Dispatchers.IO) {
        // Sends this client's scan token, so it needs an instance built with the token returned by
        // login.
        call("/api/driver/pin", "POST", JSONObject().put("current", current).put("next", next))
    }

    // ── Board ───────────────────────────────────────────────────────────────

    /** A server-side active job. */
    data class ServerJob(
        val id: String,
        val state: String,
        val prog: Double,
        val load: Load?,
        val navLeg: String = "",
        val hasLoading: Boolean = false,
    ) {
        companion object {
            /**
             * Tolerates missing keys: strings default to empty, prog to 0.0 and load to null. The
             * server key "leg" maps to navLeg. hasLoading is true only when a "loading" object is
             * present, and its contents are ignored.
             */
            fun fromJson(j: JSONObject) = ServerJob(
                id = j.optString("id"),
                state = j.optString("state"),
                prog = j.optDouble("prog", 0.0),
                load = j.optJSONObject("load")?.let { Load.fromJson(it) },
                navLeg = j.optString("leg", ""),
                hasLoading = j.optJSONObject("loading") != null,
            )
        }
    }

    data class Board(val open: List<Load>, val jobs: List<ServerJob>)

    /** GET /api/driver/board — open loads + the driver's live server-side jobs. */
    suspend fun board(): Pair<Result, Board?> = withContext(Dispatchers.IO) {
        val r = call("/api/driver/board")
        /**
         * Unlike login, the body check comes before the status check, but either one failing
         * returns a null Board.
         */
        val b = r.body ?: return@withContext r to null
        if (!r.ok) return@withContext r to null
        /**
         * A missing "open" or "jobs" array gives an empty list rather than an error.
         */
        val open = b.optJSONArray("open").toLoads()
        val jobs = buildList {
            val arr = b.optJSONArray("jobs")
            // arr!! is reached only when the length is positive, so arr is non-null there.
            for (i in 0 until (arr?.length() ?: 0)) add(ServerJob.fromJson(arr!!.getJSONObject(i)))
        }
        r to Board(open, jobs)
    }

    // ── Accept ──────────────────────────────────────────────────────────────

    sealed class AcceptOutcome {
        data class Accepted(val job: ServerJob) : AcceptOutcome()
        data class Taken(val message: String) : AcceptOutcome()        // 409
        data class Blocked(val message: String) : AcceptOutcome()      // 409 open_job
        data class Failed(val message: String) : AcceptOutcome()
        data object Unauthorized : AcceptOutcome()
        data object Offline : AcceptOutcome()
    }

    /** POST /api/driver/loads/{id}/accept — claims a load (409 taken / blocked). */
    suspend fun accept(loadID: String): AcceptOutcome = withContext(Dispatchers.IO) {
        // Without a base URL and token the request is skipped and reported as Offline, the same as
        // a connection failure.
        if (!isConfigured) return@withContext AcceptOutcome.Offline
        val r = call("/api/driver/loads/$loadID/accept", "POST", JSONObject())
        val b = r.body
        // Order matters. Status 0 is checked first, then a 2xx with a job object; a 2xx without
        // "job" falls through to Failed with "HTTP 200". Among 409s, reason "open_job" becomes
        // Blocked and any other reason becomes Taken, so the Blocked branch must come before the
        // plain 409 branch.
        when {
            r.status == 0 -> AcceptOutcome.Offline
            r.ok && b?.optJSONObject("job") != null -> AcceptOutcome.Accepted(ServerJob.fromJson(b.getJSONObject("job")))
            r.status == 401 -> AcceptOutcome.Unauthorized
            r.status == 409 && b?.optString("reason") == "open_job" ->
                AcceptOutcome.Blocked(r.error ?: "HTTP 409")
            r.status == 409 -> AcceptOutcome.Taken(r.error ?: "HTTP 409")
            else -> AcceptOutcome.Failed(r.error ?: "HTTP ${r.status}")
        }
    }

    // ── Outbox sync ─────────────────────────────────────────────────────────

    data class SyncResult(val accepted: List<String>, val duplicate: List<String>)

    /** POST /api/sync — sends the given outbox entries with the current queue depth. */
    suspend fun sync(entries: List<OutboxEntry>, queueDepth: Int): Pair<Result, SyncResult?> =
        withContext(Dispatchers.IO) {
            /**
             * An unconfigured client returns a status-0 Result without touching the network, so
             * callers see it like an offline failure.
             */
            if (!isConfigured) {
                return@withContext Result(0, JSONObject().put("error", "")) to null
            }
            /**
             * The formatter is created per call, so no instance is shared across coroutines. Epoch
             * milliseconds render in UTC, so 0 becomes "1970-01-01T00:00:00Z".
             */
            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            /**
             * Each entry is sent with its kind's wire value and its payload re-wrapped as a JSON
             * object, alongside the device code and the caller's queue depth.
             */
            val payload = JSONObject()
                .put("device", deviceCode)
                .put("queueDepth", queueDepth)
                .put("entries", JSONArray(entries.map { e ->
                    JSONObject()
                        .put("id", e.id)
                        .put("kind", e.kind.wire)
                        .put("title", e.title)
                        .put("detail", e.detail)
                        .put("count", e.count)
                        .put("createdAt", fmt.format(Date(e.createdAt)))
                        .put("payload", JSONObject(e.payload))
                }))
            /**
             * Sync gets a 15-second timeout instead of the 12-second default.
             */
            val r = call("/api/sync", "POST", payload, timeoutMs = 15_000)
            if (!r.ok) return@withContext r to null
            val b = r.body ?: return@withContext r to null
            /**
             * Ids listed under "accepted" and "duplicate" are returned as separate lists, and
             * missing arrays give empty lists.
             */
            r to SyncResult(b.optJSONArray("accepted").toStrings(), b.optJSONArray("duplicate").toStrings())
        }

    // ── Photos ──────────────────────────────────────────────────────────────

    /** POST /api/photo — streams the file bytes straight from disk. */
    suspend fun uploadFile(file: File, tag: String, contentType: String): Boolean = withContext(Dispatchers.IO) {
        // Returns false without a request when the client is unconfigured or the file does not
        // exist. Every later failure, including a non-2xx status, also collapses to false.
        if (!isConfigured || !file.exists()) return@withContext false
        val conn = URL(baseURL.trim().trimEnd('/') + "/api/photo").openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = "POST"
                connectTimeout = 30_000
                readTimeout = 30_000
                doOutput = true
                setRequestProperty("Content-Type", contentType)
                setRequestProperty("X-Scan-Token", token)
                setRequestProperty("X-Photo-Tag", tag)
            }
            // copyTo moves the file into the request in chunks rather than reading it whole into
            // one array.
            conn.outputStream.use { out -> file.inputStream().use { it.copyTo(out) } }
            // The response body is never read; only the status decides the result.
            conn.responseCode in 200..299
        } catch (e: Exception) {
            false
        } finally {
            conn.disconnect()
        }
    }

    // ── Push ────────────────────────────────────────────────────────────────

    /** POST /api/driver/push-token — push token registration (token auth). */
    suspend fun registerPush(deviceToken: String, platform: String = "android"): Result =
        withContext(Dispatchers.IO) {
            // Returns the raw Result unchanged, so callers check ok and error themselves.
            call("/api/driver/push-token", "POST",
                JSONObject().put("token", deviceToken).put("platform", platform))
        }

    // ── Registration ────────────────────────────────────────────────────────

    suspend fun register(body: JSONObject): Result = withContext(Dispatchers.IO) {
        // Unauthenticated, with a 30-second timeout; the body is sent exactly as the caller built
        // it.
        call("/api/driver/register", "POST", body, auth = false, timeoutMs = 30_000)
    }

    /**
     * Documents travel as base64 text inside JSON, authorised by the bearer app token rather than
     * the scan token, with a 60-second timeout.
     */
    suspend fun registerDoc(appToken: String, kind: String, contentType: String, base64: String): Result =
        withContext(Dispatchers.IO) {
            call("/api/driver/register/doc", "POST",
                JSONObject().put("kind", kind).put("contentType", contentType).put("data", base64),
                auth = false, bearer = appToken, timeoutMs = 60_000)
        }

    /**
     * Checks registration state with the same bearer token; a GET request sends no body.
     */
    suspend fun registerStatus(appToken: String): Result = withContext(Dispatchers.IO) {
        call("/api/driver/register/status", "GET", auth = false, bearer = appToken)
    }

    /**
     * An anonymous client has isConfigured false, so accept, sync and uploadFile short-circuit.
     * Login and the registration calls still work because they do not need the token.
     */
    companion object {
        /** Client with no token and no device code. */
        fun anonymous(baseURL: String) = APIClient(baseURL, "", "")
    }
}

/**
 * A null array gives an empty list. Each element must be a JSON object, or getJSONObject throws.
 */
fun JSONArray?.toLoads(): List<Load> {
    val out = mutableListOf<Load>()
    for (i in 0 until (this?.length() ?: 0)) out.add(Load.fromJson(this!!.getJSONObject(i)))
    return out
}

/**
 * A null array gives an empty list, and elements that are not strings are converted to their
 * string form.
 */
fun JSONArray?.toStrings(): List<String> {
    val out = mutableListOf<String>()
    for (i in 0 until (this?.length() ?: 0)) out.add(this!!.optString(i))
    return out
}
