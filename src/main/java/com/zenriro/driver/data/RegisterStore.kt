/*
 * Keeps one driver registration draft as JSON text in private shared preferences, next to a JSON
 * array of pending doc strings. saveDraft runs encode and stores the text, and loadDraft reads it
 * back through decode. Any parse or decode failure makes loadDraft return null, as if no draft
 * were stored. clearAll reads the draft before it wipes the preference file, so it still has the
 * doc references it passes to PhotoStore for deletion, and it also clears RegisterTokenStore.
 * Every write uses apply, which updates the in-memory preferences at once and writes to disk in
 * the background.
 */
package com.zenriro.driver.data

import android.content.Context
import com.zenriro.driver.domain.RegisterDraft
import com.zenriro.driver.domain.SigPoint
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Persists the register application draft and the list of pending docs in shared preferences.
 * Doc files referenced by the draft are removed through [PhotoStore] on [clearAll].
 */
object RegisterStore {
    /**
     * The draft and the pending list share this one preference file, which is why the clear() call
     * in clearAll removes both.
     */
    private const val FILE = "olive.driver.register"
    private const val DRAFT = "register.draft"
    private const val PENDING = "register.pendingDocs"

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** Loads a previously-saved draft, or null if none is stored or it cannot be decoded. */
    fun loadDraft(ctx: Context): RegisterDraft? {
        // A missing key ends here with null, before any JSON parsing.
        val raw = prefs(ctx).getString(DRAFT, null) ?: return null
        // The JSONObject constructor throws on malformed text, and runCatching turns that, or any
        // exception from decode, into null. A corrupt draft is therefore treated the same as no
        // draft.
        return runCatching { decode(JSONObject(raw)) }.getOrNull()
    }

    fun saveDraft(ctx: Context, d: RegisterDraft) {
        // The draft is stored as a single string, so each save replaces the whole draft and never
        // merges with the old one.
        prefs(ctx).edit().putString(DRAFT, encode(d).toString()).apply()
    }

    fun clearDraft(ctx: Context) {
        // Only the draft key is removed here; the pending list and the doc files that the draft
        // referenced are left in place.
        prefs(ctx).edit().remove(DRAFT).apply()
    }

    /** Pending doc entries; empty entries are dropped and unreadable data yields an empty list. */
    fun pendingDocs(ctx: Context): List<String> {
        // An absent key gives an empty list without parsing.
        val raw = prefs(ctx).getString(PENDING, null) ?: return emptyList()
        // Text that is not a JSON array throws, and getOrDefault turns that into an empty list. An
        // element that is present but empty, as in ["a",""], is dropped, which gives ["a"].
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotEmpty() }
        }.getOrDefault(emptyList())
    }

    fun setPendingDocs(ctx: Context, list: List<String>) {
        // This is the inverse of pendingDocs: each string becomes one element of a JSON array.
        prefs(ctx).edit().putString(PENDING, JSONArray(list).toString()).apply()
    }

    fun clearAll(ctx: Context) {
        // The draft has to be read first, because after the clear() below its doc references can
        // no longer be found.
        val d = loadDraft(ctx)
        RegisterTokenStore.clear()
        prefs(ctx).edit().clear().apply()
        // Each value in the docs map is handed to PhotoStore.delete. This happens after the
        // preferences are cleared, so the stored draft no longer points at the files being
        // removed.
        d?.docs?.values?.forEach { PhotoStore.delete(ctx, it) }
    }

    // -- JSON codecs ------------------------------------------------------------

    fun encode(d: RegisterDraft): JSONObject {
        // Each section of the draft becomes a nested object. Nullable epoch values are written
        // only when present, so in decode an absent key turns back into null through
        // optLongOrNull.
        val root = JSONObject().apply { put("lang", d.lang); put("step", d.step) }
        root.put("personal", JSONObject().apply {
            val p = d.personal
            put("firstName", p.firstName); put("lastName", p.lastName)
            // A null birth date is left out entirely rather than stored as a JSON null.
            p.dob?.let { put("dob", it) }
            put("phone", p.phone); put("email", p.email)
            put("address", p.address); put("city", p.city); put("state", p.state); put("zip", p.zip)
            put("emergencyName", p.emergencyName); put("emergencyPhone", p.emergencyPhone)
            put("ssnLast4", p.ssnLast4)
        })
        root.put("cdl", JSONObject().apply {
            val c = d.cdl
            // cdlClass is stored under the key "class", and decode reads that same key.
            put("number", c.number); put("state", c.state); put("class", c.cdlClass)
            put("endorsements", JSONArray(c.endorsements))
            put("restrictions", c.restrictions)
            c.issued?.let { put("issued", it) }
            c.expires?.let { put("expires", it) }
            put("yearsExperience", c.yearsExperience)
            put("medicalCard", c.medicalCard)
            put("twic", c.twic)
            c.twicExpires?.let { put("twicExpires", it) }
        })
        root.put("medical", JSONObject().apply {
            val m = d.medical
            m.expires?.let { put("expires", it) }
            put("examiner", m.examiner); put("registryNo", m.registryNo)
            put("correctiveLenses", m.correctiveLenses); put("notes", m.notes)
        })
        root.put("compliance", JSONObject().apply {
            val c = d.compliance
            put("mvr", c.mvr); put("psp", c.psp); put("clearinghouse", c.clearinghouse)
            put("drugTest", c.drugTest); put("background", c.background)
            put("accidents3y", c.accidents3y); put("violations3y", c.violations3y)
            put("dui", c.dui); put("suspended", c.suspended); put("suspensionNote", c.suspensionNote)
        })
        // Each employer keeps its id, so on decode the same entry comes back with the same id.
        root.put("employment", JSONArray(d.employment.map { e ->
            JSONObject().apply {
                put("id", e.id)
                put("employer", e.employer); put("phone", e.phone)
                put("from", e.from); put("to", e.to)
                put("position", e.position); put("reason", e.reason)
                put("dotRegulated", e.dotRegulated)
            }
        }))
        // The gap note is a top-level string, not part of the employment array.
        root.put("employmentGapNote", d.employmentGapNote)
        root.put("vehicle", JSONObject().apply {
            val v = d.vehicle
            put("ownerOperator", v.ownerOperator); put("unit", v.unit); put("vin", v.vin)
            put("plate", v.plate); put("plateState", v.plateState)
            put("year", v.year); put("make", v.make); put("model", v.model)
            put("usdot", v.usdot); put("mc", v.mc)
            put("insurer", v.insurer); put("policyNo", v.policyNo); put("liability", v.liability); put("cargo", v.cargo)
            v.insuranceExpires?.let { put("insuranceExpires", it) }
            v.inspectionExpires?.let { put("inspectionExpires", it) }
            put("ifta", v.ifta)
        })
        // The doc map is copied entry by entry into a flat object, from key to reference string.
        root.put("docs", JSONObject().apply { d.docs.forEach { (k, v) -> put(k, v) } })
        // The signature is stored as an array of strokes, and each stroke is an array of {x, y}
        // objects.
        root.put("signature", JSONArray(d.signature.map { stroke ->
            JSONArray(stroke.map { p -> JSONObject().put("x", p.x).put("y", p.y) })
        }))
        root.put("agreed", d.agreed)
        return root
    }

    /** Epoch value stored under [key] (negative before 1970), or null when the object or value is missing. */
    private fun JSONObject?.optLongOrNull(key: String): Long? =
        if (this == null || !has(key) || isNull(key)) null else optLong(key)

    /**
     * Every section and field is optional. A missing section object leaves p, c, m, comp or v
     * null, and the safe calls then give empty strings, false, 0 or null.
     */
    fun decode(o: JSONObject): RegisterDraft {
        val p = o.optJSONObject("personal"); val c = o.optJSONObject("cdl")
        val m = o.optJSONObject("medical"); val comp = o.optJSONObject("compliance")
        val v = o.optJSONObject("vehicle")
        // A missing endorsements array gives an empty list, and empty entries are filtered out.
        val endorsements = c?.optJSONArray("endorsements")?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty()
            .filter { it.isNotEmpty() }
        val employment = o.optJSONArray("employment")?.let { a ->
            (0 until a.length()).map { i ->
                val e = a.optJSONObject(i) ?: JSONObject()
                // An id that is missing or empty is replaced by a new random UUID. Such an entry
                // gets a different id on each decode until the draft is saved again.
                RegisterDraft.Employer(
                    id = e.optString("id").ifEmpty { UUID.randomUUID().toString() },
                    employer = e.optString("employer"), phone = e.optString("phone"),
                    from = e.optString("from"), to = e.optString("to"),
                    position = e.optString("position"), reason = e.optString("reason"),
                    dotRegulated = e.optBoolean("dotRegulated")
                )
            }
        }.orEmpty()
        // The collected map is mutable, but it is filled only inside this call.
        val docsObj = o.optJSONObject("docs")
        val docs = mutableMapOf<String, String>()
        // Doc entries whose value is empty are skipped, so clearAll never passes an empty
        // reference to PhotoStore.
        docsObj?.keys()?.forEach { k -> val v = docsObj.optString(k); if (v.isNotEmpty()) docs[k] = v }
        // A missing signature array decodes as no strokes.
        val sig = o.optJSONArray("signature")?.let { a ->
            (0 until a.length()).map { i ->
                val stroke = a.optJSONArray(i) ?: return@map emptyList()
                (0 until stroke.length()).map { j ->
                    val pt = stroke.optJSONObject(j)
                    // optDouble gives NaN when x or y is missing or not numeric.
                    SigPoint(pt.optDouble("x"), pt.optDouble("y"))
                }
            }
        }.orEmpty()
        // Only two defaults differ from empty, false or zero: lang becomes "tr" when it is missing
        // or empty, and medicalCard becomes true when it is absent or its section is missing. step
        // and agreed fall back to 0 and false.
        return RegisterDraft(
            lang = o.optString("lang").ifEmpty { "tr" },
            step = o.optInt("step"),
            personal = RegisterDraft.Personal(
                firstName = p?.optString("firstName").orEmpty(),
                lastName = p?.optString("lastName").orEmpty(),
                dob = p.optLongOrNull("dob"),
                phone = p?.optString("phone").orEmpty(),
                email = p?.optString("email").orEmpty(),
                address = p?.optString("address").orEmpty(),
                city = p?.optString("city").orEmpty(),
                state = p?.optString("state").orEmpty(),
                zip = p?.optString("zip").orEmpty(),
                emergencyName = p?.optString("emergencyName").orEmpty(),
                emergencyPhone = p?.optString("emergencyPhone").orEmpty(),
                ssnLast4 = p?.optString("ssnLast4").orEmpty(),
            ),
            cdl = RegisterDraft.CDL(
                number = c?.optString("number").orEmpty(),
                state = c?.optString("state").orEmpty(),
                cdlClass = c?.optString("class").orEmpty(),
                endorsements = endorsements,
                restrictions = c?.optString("restrictions").orEmpty(),
                issued = c.optLongOrNull("issued"),
                expires = c.optLongOrNull("expires"),
                yearsExperience = c?.optInt("yearsExperience") ?: 0,
                medicalCard = c?.optBoolean("medicalCard", true) ?: true,
                twic = c?.optBoolean("twic") ?: false,
                twicExpires = c.optLongOrNull("twicExpires"),
            ),
            medical = RegisterDraft.Medical(
                expires = m.optLongOrNull("expires"),
                examiner = m?.optString("examiner").orEmpty(),
                registryNo = m?.optString("registryNo").orEmpty(),
                correctiveLenses = m?.optBoolean("correctiveLenses") ?: false,
                notes = m?.optString("notes").orEmpty(),
            ),
            compliance = RegisterDraft.Compliance(
                mvr = comp?.optBoolean("mvr") ?: false,
                psp = comp?.optBoolean("psp") ?: false,
                clearinghouse = comp?.optBoolean("clearinghouse") ?: false,
                drugTest = comp?.optBoolean("drugTest") ?: false,
                background = comp?.optBoolean("background") ?: false,
                accidents3y = comp?.optInt("accidents3y") ?: 0,
                violations3y = comp?.optInt("violations3y") ?: 0,
                dui = comp?.optBoolean("dui") ?: false,
                suspended = comp?.optBoolean("suspended") ?: false,
                suspensionNote = comp?.optString("suspensionNote").orEmpty(),
            ),
            employment = employment,
            employmentGapNote = o.optString("employmentGapNote"),
            vehicle = RegisterDraft.Vehicle(
                ownerOperator = v?.optBoolean("ownerOperator") ?: false,
                unit = v?.optString("unit").orEmpty(),
                vin = v?.optString("vin").orEmpty(),
                plate = v?.optString("plate").orEmpty(),
                plateState = v?.optString("plateState").orEmpty(),
                year = v?.optString("year").orEmpty(),
                make = v?.optString("make").orEmpty(),
                model = v?.optString("model").orEmpty(),
                usdot = v?.optString("usdot").orEmpty(),
                mc = v?.optString("mc").orEmpty(),
                insurer = v?.optString("insurer").orEmpty(),
                policyNo = v?.optString("policyNo").orEmpty(),
                liability = v?.optString("liability").orEmpty(),
                cargo = v?.optString("cargo").orEmpty(),
                insuranceExpires = v.optLongOrNull("insuranceExpires"),
                inspectionExpires = v.optLongOrNull("inspectionExpires"),
                ifta = v?.optBoolean("ifta") ?: false,
            ),
            docs = docs,
            signature = sig,
            agreed = o.optBoolean("agreed"),
        )
    }
}
