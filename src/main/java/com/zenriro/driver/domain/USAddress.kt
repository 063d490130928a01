/*
 * Splits a one-line US address at commas. The first part is the street, and trailing words of the
 * rest are taken off as ZIP and then state.
 */
package com.zenriro.driver.domain

/** Tek satır ABD adresini navigatöre verilebilir parçalara böler. */
data class USAddress(val street: String, val city: String, val state: String, val zip: String) {

    companion object {
        private val ZIP = Regex("^\\d{5}(-\\d{4})?$")
        private val STATE = Regex("^[A-Z]{2}$")

        fun parse(raw: String): USAddress {
            val clean = raw.replace(" · USA", "").trim()
            val parts = clean.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            // Blank or comma-only input gives all empty fields.
            if (parts.isEmpty()) return USAddress("", "", "", "")
            val street = parts.first()
            val tail = parts.drop(1).joinToString(" ").split(" ").filter { it.isNotEmpty() }.toMutableList()
            var zip = ""
            // Only the last word is checked each time, so "1 Main St, Austin, tx 78701" gives ZIP
            // "78701", state "TX" and city "Austin".
            if (tail.isNotEmpty() && ZIP.matches(tail.last())) zip = tail.removeAt(tail.size - 1)
            var state = ""
            if (tail.isNotEmpty() && STATE.matches(tail.last().uppercase())) state = tail.removeAt(tail.size - 1).uppercase()
            return USAddress(street, tail.joinToString(" "), state, zip)
        }
    }
}
