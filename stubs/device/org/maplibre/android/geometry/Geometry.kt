// STAND-IN, not the real MapLibre Android SDK (org.maplibre.android.geometry): plain value types.
package org.maplibre.android.geometry

data class LatLng(var latitude: Double = 0.0, var longitude: Double = 0.0)

/** Bounding box of the points given to its builder. */
data class LatLngBounds(
    val latitudeNorth: Double,
    val longitudeEast: Double,
    val latitudeSouth: Double,
    val longitudeWest: Double,
) {
    val center: LatLng get() = LatLng((latitudeNorth + latitudeSouth) / 2, (longitudeEast + longitudeWest) / 2)

    class Builder {
        private val points = mutableListOf<LatLng>()
        fun include(p: LatLng): Builder = apply { points += p }
        fun includes(ps: List<LatLng>): Builder = apply { points += ps }
        fun build(): LatLngBounds {
            require(points.size >= 2) { "Cannot create a LatLngBounds from less than two points" }
            return LatLngBounds(
                points.maxOf { it.latitude }, points.maxOf { it.longitude },
                points.minOf { it.latitude }, points.minOf { it.longitude },
            )
        }
    }
}
