/*
 * Holds a registration application's state as a required kind plus optional note, code, vehicle
 * number, temporary PIN and document list.
 */
package com.zenriro.driver.domain

/**
 * Kayıt başvurusunun durumu.
 */
data class RegisterStatus(
    val kind: Kind,
    val note: String = "",
    val code: String? = null,
    val vehicleNo: String? = null,
    val tempPin: String? = null,
    val docs: List<String> = emptyList(),
) {
    enum class Kind(val wire: String) {
        SUBMITTED("submitted"), REVIEW("review"), APPROVED("approved"), REJECTED("rejected");
        companion object {
            /**
             * Returns null for a null or unrecognized string, because no entry's wire matches it.
             */
            fun of(raw: String?) = entries.firstOrNull { it.wire == raw }
        }
    }
}
