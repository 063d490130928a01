/*
 * Parses AAMVA license text into IDFields from three-character D/Z element codes per line, keyed
 * into a map; parse returns the same values as a triple.
 */
package com.zenriro.driver.hardware

import com.zenriro.driver.app.T

object AAMVA {
    fun parse(raw: String): Triple<String, String, String>? {
        val f = parseFields(raw) ?: return null
        return Triple(f.name, f.idType, f.idNo)
    }

    /** Parse an AAMVA driver-license string (`@…ANSI … DL…`) into its fields. */
    fun parseFields(raw: String): IDFields? {
        val map = linkedMapOf<String, String>()
        // CR and CRLF become newlines; the empty lines this creates are skipped by the length
        // check.
        for (rawLine in raw.replace("\r", "\n").split("\n")) {
            var line = rawLine.trim()
            if (line.startsWith("ANSI") || line.startsWith("@")) {
                // Header lines hold the first element after the DL marker, e.g. "ANSI …DLDAQ123"
                // becomes "DAQ123".
                val dl = line.lastIndexOf("DL")
                if (dl >= 0) line = line.substring(dl + 2)
            }
            if (line.length < 3) continue
            val code = line.substring(0, 3)
            if (code[0] != 'D' && code[0] != 'Z') continue
            if (!code.all { it.isUpperCase() || it.isDigit() }) continue
            val value = line.substring(3).trim()
            // On duplicate codes, the first occurrence wins.
            if (!map.containsKey(code)) map[code] = value
        }
        // Without a license number, there is no result.
        val dlNo = map["DAQ"]?.takeIf { it.isNotEmpty() } ?: return null
        val surname = map["DCS"] ?: map["DAB"] ?: ""
        val given = map["DAC"] ?: map["DCT"] ?: ""
        // Only the given name's first letter is kept, e.g. "JOHN" gives "J.".
        val initial = given.firstOrNull()?.let { "$it." } ?: ""
        val nameParts = listOf(initial, surname.cap()).filter { it.isNotEmpty() }
        val name = nameParts.joinToString(" ").ifEmpty { T("Kimlik okutuldu") }
        // DAJ is the jurisdiction; if it is missing, trim leaves "Driver License".
        val idType = "${map["DAJ"] ?: ""} Driver License".trim()
        val expires = map["DBA"]?.takeIf { it.isNotEmpty() }
        return IDFields(name, idType, dlNo, expires)
    }

    private fun String.cap(): String =
        lowercase().split(" ").filter { it.isNotEmpty() }
            .joinToString(" ") { it.take(1).uppercase() + it.drop(1) }
}
