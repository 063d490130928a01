/*
 * Requests a route from an HTTP routing endpoint and retries with looser costing when the server
 * reports that no path exists. route builds a body through NavigationCosting for the current relax
 * level, passes it to post, and maps post's Raw result to a NavRouteOutcome. post runs on the IO
 * dispatcher, opens a new connection for each call, and returns a Raw variant for bad statuses,
 * unparseable bodies and exceptions. No state is kept between calls.
 */
package com.zenriro.driver.features.nav

import com.zenriro.driver.app.Lang
import com.zenriro.driver.domain.NavConfig
import com.zenriro.driver.domain.NavDistanceUnit
import com.zenriro.driver.domain.NavErrorText
import com.zenriro.driver.domain.NavSettings
import com.zenriro.driver.domain.NavigationCosting
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Valhalla routing HTTP client. NEVER logs the key.
 */
object NavClient {

    /**
     * Used for both the connect and the read timeout, and applied again on every relax retry.
     */
    private const val TIMEOUT_MS = 30_000

    /**
     * Compute a route, relaxing the request body when the user
     * enabled [NavSettings.relaxOnFail] and the server reports no path.
     * [onRelax] fires on each retry with the newly-applied level.
     */
    suspend fun route(
        fromLat: Double,
        fromLon: Double,
        toLat: Double,
        toLon: Double,
        settings: NavSettings,
        lang: Lang,
        onRelax: (NavigationCosting.Relax) -> Unit = {},
    ): NavRouteOutcome {
        // Every call starts strict, and the level advances only after a no-path failure.
        var relax = NavigationCosting.Relax.STRICT
        // The loop exits only through a return. It repeats only when relax has just moved to a
        // non-null next level.
        while (true) {
            val body = NavigationCosting.valhallaBody(fromLat, fromLon, toLat, toLon, settings, lang, relax)
            val raw = post(body)
            when (raw) {
                is Raw.Ok -> {
                    val units = if (settings.units == NavDistanceUnit.MILES) "miles" else "kilometers"
                    // A null parse fails at once as no route, and no relax retry is attempted.
                    val route = NavRoute.parse(raw.json, units)
                        ?: return NavRouteOutcome.Failed(NavErrorText.noRoute)
                    // Returns the level that actually succeeded, so the caller can tell whether
                    // the route was relaxed.
                    return NavRouteOutcome.Ok(route, relax)
                }
                is Raw.Offline ->
                    return NavRouteOutcome.Failed("${NavErrorText.offline} (${raw.reason})")
                is Raw.Http -> {
                    val msg = NavErrorText.message(raw.status, raw.body)
                    val next = relax.next()
                    // All three conditions must hold. For example, with relaxOnFail off, the first
                    // error message is returned.
                    if (settings.relaxOnFail && next != null && NavErrorText.isNoPath(raw.status, raw.body, msg)) {
                        relax = next
                        onRelax(relax)
                        continue // retry with the relaxed costing
                    }
                    return NavRouteOutcome.Failed(msg)
                }
            }
        }
    }

    private sealed interface Raw {
        data class Ok(val json: JSONObject) : Raw
        data class Http(val status: Int, val body: String?) : Raw
        data class Offline(val reason: String) : Raw
    }

    /**
     * POST [body] to the route proxy with a fresh connection. Returns the
     * decoded JSON, or raw HTTP/offline result for the caller to map to a
     * user message.
     */
    private suspend fun post(body: JSONObject): Raw = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            conn = URL(NavConfig.routeURL).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("X-Nav-Key", "YOUR_NAV_API_KEY")
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }

            val status = conn.responseCode
            return@withContext if (status !in 200..299) {
                // errorStream may be null, so the body is null in that case.
                val text = conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                Raw.Http(status, text)
            } else {
                val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val json = runCatching { JSONObject(text) }.getOrNull()
                // A 2xx response that is not JSON is reported as Http with that status, so route
                // maps it through NavErrorText.message.
                if (json == null) Raw.Http(status, text) else Raw.Ok(json)
            }
        } catch (e: Exception) {
            // Only the exception class name is kept, not its message.
            Raw.Offline(e.javaClass.simpleName) // NEVER include the key in any error
        } finally {
            // Errors from disconnect are discarded so they cannot replace the result already
            // chosen.
            runCatching { conn?.disconnect() }
        }
    }
}
