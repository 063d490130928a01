/*
 * Wraps the driver-registration endpoints of APIClient as suspend functions that run on the IO
 * dispatcher and return Kotlin Result values instead of throwing. Each call builds its own client
 * from the given base URL, so no state is shared between calls. Non-ok responses go through
 * failure, which picks a Failure case; that case is wrapped in RegisterException, whose text comes
 * from message. status additionally parses the body with parseStatus.
 */
package com.zenriro.driver.data

import com.zenriro.driver.domain.RegisterStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Driver registration calls. They run through an anonymous [APIClient];
 * the only credential is the application token returned by [submit].
 * Documents are sent base64-encoded as JPEG.
 */
object RegisterAPI {

    sealed class Failure {
        data object Offline : Failure()
        data object Unauthorized : Failure()
        data class Server(val message: String) : Failure()
        data class Http(val code: Int) : Failure()
    }

    /**
     * The exception text is computed from the failure at construction, so callers can show it
     * without mapping it again.
     */
    class RegisterException(val failure: Failure) : Exception(message(failure))

    data class Submitted(val id: String, val token: String)

    suspend fun submit(baseURL: String, body: JSONObject): Result<Submitted> = withContext(Dispatchers.IO) {
        val client = APIClient.anonymous(baseURL)
        val r = client.register(body)
        val token = r.body?.optString("token").orEmpty()
        /**
         * A successful response with no non-empty token still fails; with status 200 and no error
         * string it becomes Http(200).
         */
        if (!r.ok || token.isEmpty()) return@withContext Result.failure(RegisterException(failure(r)))
        /**
         * A missing application object or id yields an empty id rather than a failure.
         */
        val id = r.body?.optJSONObject("application")?.optString("id").orEmpty()
        Result.success(Submitted(id, token))
    }

    suspend fun uploadDoc(baseURL: String, token: String, kind: String, base64: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            val client = APIClient.anonymous(baseURL)
            val r = client.registerDoc(token, kind, "image/jpeg", base64)
            if (r.ok) Result.success(Unit) else Result.failure(RegisterException(failure(r)))
        }

    suspend fun status(baseURL: String, token: String): Result<RegisterStatus> = withContext(Dispatchers.IO) {
        val client = APIClient.anonymous(baseURL)
        val r = client.registerStatus(token)
        val body = r.body
        if (!r.ok || body == null) return@withContext Result.failure(RegisterException(failure(r)))
        // An unrecognised status value fails as Http carrying the successful code, for example
        // Http(200).
        val parsed = parseStatus(body) ?: return@withContext Result.failure(RegisterException(Failure.Http(r.status)))
        Result.success(parsed)
    }

    fun parseStatus(j: JSONObject): RegisterStatus? {
        val kind = RegisterStatus.Kind.of(j.optString("status")) ?: return null
        val docs = j.optJSONArray("docs")
        val kinds = mutableListOf<String>()
        if (docs != null) {
            for (i in 0 until docs.length()) {
                val v = docs.opt(i)
                // Entries are either plain kind strings or objects carrying a "kind" field.
                val k = when (v) {
                    is String -> v
                    is JSONObject -> v.optString("kind").takeIf { it.isNotEmpty() }
                    else -> null
                }
                // Entries of any other type, and objects with an empty or missing kind, are
                // skipped.
                if (k != null) kinds.add(k)
            }
        }
        return RegisterStatus(
            kind,
            j.optString("note"),
            j.stringField("code"),
            j.stringField("vehicleNo"),
            j.stringField("tempPin"),
            kinds,
        )
    }

    // Reads a field that may arrive as a string or as a number; empty and zero count as missing.
    private fun JSONObject.stringField(key: String): String? {
        // An explicit JSON null is treated like an absent key.
        if (!has(key) || isNull(key)) return null
        optString(key).takeIf { it.isNotEmpty() }?.let { return it }
        optInt(key, 0).takeIf { it != 0 }?.let { return it.toString() }
        return null
    }

    internal fun failure(r: APIClient.Result): Failure = when {
        r.status == 0 -> Failure.Offline
        // Because this check comes before the error-string check, a 403 response with a server
        // message still maps to Unauthorized.
        r.status == 401 || r.status == 403 -> Failure.Unauthorized
        !r.error.isNullOrEmpty() -> Failure.Server(r.error!!)
        else -> Failure.Http(r.status)
    }

    /**
     * Only Server passes server-supplied text through unchanged; the other cases use fixed texts.
     */
    fun message(f: Failure): String = when (f) {
        is Failure.Offline -> "Sunucuya ulaşılamadı · bağlantıyı denetleyip tekrar deneyin."
        is Failure.Unauthorized -> "Başvuru jetonu geçersiz · yeniden başlayın."
        is Failure.Server -> f.message
        is Failure.Http -> "Sunucu yanıtı: HTTP ${f.code}"
    }
}
