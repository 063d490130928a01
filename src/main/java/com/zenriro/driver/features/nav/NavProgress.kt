package com.zenriro.driver.features.nav

/**
 * Navigation progress snapshot.
 *
 * - [index] — current route shape index.
 * - [offRouteM] — how far the fix is from the route.
 * - [remainingM] / [remainingS] — distance / time to destination.
 * - [maneuverIndex] — index of the active maneuver.
 */
data class NavProgress(
    val index: Int,
    val offRouteM: Double,
    val remainingM: Double,
    val remainingS: Double,
    val maneuverIndex: Int,
    val distanceToManeuverM: Double
)
