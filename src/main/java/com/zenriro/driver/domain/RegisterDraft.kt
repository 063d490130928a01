/*
 * Holds the whole state of a multi-step driver registration form as one immutable value. A
 * top-level draft nests one data class per form section. Every property has a default, so
 * `RegisterDraft()` builds a blank draft with no arguments.
 */
package com.zenriro.driver.domain

import java.util.UUID

/**
 * `step` starts at 0 and `lang` at "tr". `signature` is a list of strokes, each a list of points.
 * `docs` pairs string keys with string values.
 */
data class RegisterDraft(
    val lang: String = "tr",
    val step: Int = 0,
    val personal: Personal = Personal(),
    val cdl: CDL = CDL(),
    val medical: Medical = Medical(),
    val compliance: Compliance = Compliance(),
    val employment: List<Employer> = emptyList(),
    val employmentGapNote: String = "",
    val vehicle: Vehicle = Vehicle(),
    val docs: Map<String, String> = emptyMap(),
    val signature: List<List<SigPoint>> = emptyList(),
    val agreed: Boolean = false,
) {
    /**
     * `dob` is a nullable Long and stays null until it is set; every other field is a String
     * defaulting to empty.
     */
    data class Personal(
        val firstName: String = "",
        val lastName: String = "",
        val dob: Long? = null,
        val phone: String = "",
        val email: String = "",
        val address: String = "",
        val city: String = "",
        val state: String = "",
        val zip: String = "",
        val emergencyName: String = "",
        val emergencyPhone: String = "",
        val ssnLast4: String = "",
    )

    /**
     * `medicalCard` defaults to true, unlike every other flag in the draft. The three date fields
     * stay null by default.
     */
    data class CDL(
        val number: String = "",
        val state: String = "",
        val cdlClass: String = "",
        val endorsements: List<String> = emptyList(),
        val restrictions: String = "",
        val issued: Long? = null,
        val expires: Long? = null,
        val yearsExperience: Int = 0,
        val medicalCard: Boolean = true,
        val twic: Boolean = false,
        val twicExpires: Long? = null,
    )

    /**
     * `expires` is null by default, and the text fields start empty.
     */
    data class Medical(
        val expires: Long? = null,
        val examiner: String = "",
        val registryNo: String = "",
        val correctiveLenses: Boolean = false,
        val notes: String = "",
    )

    /**
     * The two three-year counters start at 0, and all flags start false.
     */
    data class Compliance(
        val mvr: Boolean = false,
        val psp: Boolean = false,
        val clearinghouse: Boolean = false,
        val drugTest: Boolean = false,
        val background: Boolean = false,
        val accidents3y: Int = 0,
        val violations3y: Int = 0,
        val dui: Boolean = false,
        val suspended: Boolean = false,
        val suspensionNote: String = "",
    )

    /**
     * Each construction draws a fresh random UUID for `id`, so two blank employers are unequal.
     * `copy()` keeps the existing id, because it passes current values rather than defaults.
     */
    data class Employer(
        val id: String = UUID.randomUUID().toString(),
        val employer: String = "",
        val phone: String = "",
        val from: String = "",
        val to: String = "",
        val position: String = "",
        val reason: String = "",
        val dotRegulated: Boolean = false,
    )

    /**
     * `year` is held as a String, not a number. Only the two expiry dates are nullable Longs.
     */
    data class Vehicle(
        val ownerOperator: Boolean = false,
        val unit: String = "",
        val vin: String = "",
        val plate: String = "",
        val plateState: String = "",
        val year: String = "",
        val make: String = "",
        val model: String = "",
        val usdot: String = "",
        val mc: String = "",
        val insurer: String = "",
        val policyNo: String = "",
        val liability: String = "",
        val cargo: String = "",
        val insuranceExpires: Long? = null,
        val inspectionExpires: Long? = null,
        val ifta: Boolean = false,
    )
}
