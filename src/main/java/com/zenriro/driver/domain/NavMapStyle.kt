/*
 * Maps stored integer codes to map style modes, falling back to AUTO.
 */
package com.zenriro.driver.domain

/** Map style mode. */
enum class NavMapStyle(val raw: Int) {
    AUTO(0), DAY(1), NIGHT(2);
    companion object { fun of(v: Int) = entries.firstOrNull { it.raw == v } ?: AUTO }
}
