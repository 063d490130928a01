/*
 * Groups the map, style, style URI, route stamp, fit flag and marker into one mutable object with
 * no logic; each field starts null, -1 or false.
 */
package com.zenriro.driver.features.nav

import org.maplibre.android.annotations.Marker
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style

/** Mutable map references kept across updates. */
class NavMapHolder {
    var map: MapLibreMap? = null
    var style: Style? = null
    var styleUri: String? = null
    var routeStamp: Int = -1
    var fitted: Boolean = false
    var hereMarker: Marker? = null
}
