package com.zenriro.driver.features.nav

/** Enlem/boylam çifti (derece). */
data class GeoPoint(val lat: Double, val lon: Double)
