package com.zenriro.driver.domain

/** Distance unit. */
enum class NavDistanceUnit(val raw: Int) {
    MILES(0), KILOMETERS(1);
    /**
     * Unknown raw values decode to MILES rather than failing.
     */
    companion object { fun of(v: Int) = entries.firstOrNull { it.raw == v } ?: MILES }
}
