package com.zenriro.driver.features.nav

/**
 * A single guidance step. [beginIndex]/[endIndex] are indices into the route shape.
 */
data class NavManeuver(
    val type: Int,
    val instruction: String,       // instruction text
    val verbal: String,            // voice instruction
    val verbalAlert: String?,      // advance warning
    val lengthM: Double,
    val timeS: Double,
    val beginIndex: Int,
    val endIndex: Int
) {
    /** True for arrival / destination maneuvers (types 4, 5 and 6). */
    val isArrival: Boolean
        get() = type == 4 || type == 5 || type == 6
}
