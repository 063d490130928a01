package com.zenriro.driver.app

/**
 * Integrity guard for the L10n table.
 *
 * A duplicate Turkish key in a mapOf table passes silently (last write
 * wins), so an earlier translation would vanish from the English table.
 * Returns every key that occurs more than once in [source].
 */
object L10nCheck {

    /**
     * For example, ["Sil", "Evet", "Sil", "Sil"] returns ["Sil"] once, and empty input returns
     * empty.
     */
    fun duplicateKeys(source: List<String>): List<String> = source
        .groupingBy { it }
        .eachCount()
        .filterValues { it > 1 }
        .keys
        .toList()
}
