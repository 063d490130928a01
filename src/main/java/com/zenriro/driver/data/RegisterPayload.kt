/*
 * Turns a RegisterDraft, a signature image string and a signing time into one JSONObject for the
 * register request. Each draft section becomes a nested object or array. Names and email are
 * trimmed, state codes and the VIN are upper-cased, dates go through RegisterRules.dateString and
 * insurance amounts through RegisterRules.amount. The certification block stamps the signing
 * instant in UTC, and docs lists the wire values of the captured documents. It keeps no state, so
 * calls need no order.
 */
package com.zenriro.driver.data

import com.zenriro.driver.domain.RegisterDraft
import com.zenriro.driver.domain.RegisterRules
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Builds the register request body. */
object RegisterPayload {
    fun build(d: RegisterDraft, signaturePNG: String, signedAt: Long): JSONObject {
        val p = d.personal; val c = d.cdl; val m = d.medical; val co = d.compliance; val v = d.vehicle
        // A fresh formatter is made per call and pinned to UTC with a literal Z, so signedAt 0
        // becomes 1970-01-01T00:00:00Z whatever the device time zone.
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        return JSONObject().apply {
            put("lang", d.lang)
            put("personal", JSONObject().apply {
                put("firstName", p.firstName.trim()); put("lastName", p.lastName.trim())
                put("dob", RegisterRules.dateString(p.dob)); put("phone", p.phone); put("email", p.email.trim())
                // Upper-casing with Locale.US keeps a Turkish-locale device from turning "i" into
                // a dotted capital I.
                put("address", p.address); put("city", p.city); put("state", p.state.uppercase(Locale.US))
                put("zip", p.zip); put("emergencyName", p.emergencyName); put("emergencyPhone", p.emergencyPhone)
                put("ssnLast4", p.ssnLast4)
            })
            put("cdl", JSONObject().apply {
                put("number", c.number); put("state", c.state.uppercase(Locale.US)); put("class", c.cdlClass)
                put("endorsements", JSONArray(c.endorsements)); put("restrictions", c.restrictions)
                put("issued", RegisterRules.dateString(c.issued)); put("expires", RegisterRules.dateString(c.expires))
                put("yearsExperience", c.yearsExperience); put("medicalCard", c.medicalCard)
                // With no TWIC the key is still sent, as an empty string, not a formatted date.
                put("twic", c.twic); put("twicExpires", if (c.twic) RegisterRules.dateString(c.twicExpires) else "")
            })
            put("medical", JSONObject().apply {
                put("expires", RegisterRules.dateString(m.expires)); put("examiner", m.examiner)
                put("registryNo", m.registryNo); put("correctiveLenses", m.correctiveLenses); put("notes", m.notes)
            })
            put("compliance", JSONObject().apply {
                put("mvr", co.mvr); put("psp", co.psp); put("clearinghouse", co.clearinghouse)
                put("drugTest", co.drugTest); put("background", co.background)
                put("accidents3y", co.accidents3y); put("violations3y", co.violations3y)
                put("dui", co.dui); put("suspended", co.suspended); put("suspensionNote", co.suspensionNote)
            })
            // Entries keep the draft's list order, one JSON object per employment record.
            put("employment", JSONArray(d.employment.map { e ->
                JSONObject().apply {
                    put("employer", e.employer); put("phone", e.phone); put("from", e.from); put("to", e.to)
                    put("position", e.position); put("reason", e.reason); put("dotRegulated", e.dotRegulated)
                }
            }))
            put("employmentGapNote", d.employmentGapNote)
            put("vehicle", JSONObject().apply {
                put("ownerOperator", v.ownerOperator); put("unit", v.unit); put("vin", v.vin.uppercase(Locale.US))
                // A year that does not parse as an integer, such as an empty field or "20x4", is
                // sent as 0.
                put("plate", v.plate); put("plateState", v.plateState.uppercase(Locale.US)); put("year", v.year.toIntOrNull() ?: 0)
                put("make", v.make); put("model", v.model); put("usdot", v.usdot); put("mc", v.mc)
                put("insurer", v.insurer); put("policyNo", v.policyNo)
                put("liability", RegisterRules.amount(v.liability)); put("cargo", RegisterRules.amount(v.cargo))
                put("insuranceExpires", RegisterRules.dateString(v.insuranceExpires))
                put("inspectionExpires", RegisterRules.dateString(v.inspectionExpires)); put("ifta", v.ifta)
            })
            put("certification", JSONObject().apply {
                // agreed is fixed to true here, and signedAt is epoch milliseconds rendered by the
                // UTC formatter above.
                put("agreed", true); put("signedAt", iso.format(Date(signedAt))); put("signaturePNG", signaturePNG)
            })
            // Only the documents that RegisterRules.capturedDocs returns for this draft are
            // listed, by their wire value.
            put("docs", JSONArray(RegisterRules.capturedDocs(d).map { it.wire }))
        }
    }
}
