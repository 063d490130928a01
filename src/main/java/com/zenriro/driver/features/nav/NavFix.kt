package com.zenriro.driver.features.nav

/** A driver location fix. */
data class NavFix(
    val lat: Double,
    val lon: Double,
    val bearing: Double?,   // deg clockwise from north; null if unknown
    val speedMps: Double,
    val accuracyM: Double,
)
