// STAND-IN, not the real MapLibre Android SDK (org.maplibre.android.annotations): a route line and
// markers are kept as plain values so they can be read back.
package org.maplibre.android.annotations

import org.maplibre.android.geometry.LatLng

class PolylineOptions {
    internal val points = mutableListOf<LatLng>()
    internal var color = 0xFF000000.toInt()
    internal var width = 1f
    fun add(p: LatLng): PolylineOptions = apply { points += p }
    fun addAll(ps: Iterable<LatLng>): PolylineOptions = apply { points += ps }
    fun color(c: Int): PolylineOptions = apply { color = c }
    fun width(w: Float): PolylineOptions = apply { width = w }
}

class Polyline internal constructor(o: PolylineOptions) {
    var points: List<LatLng> = o.points.toList()
    var color: Int = o.color
    var width: Float = o.width
}

class MarkerOptions {
    internal var position: LatLng? = null
    internal var title: String? = null
    fun position(p: LatLng): MarkerOptions = apply { position = p }
    fun title(t: String?): MarkerOptions = apply { title = t }
}

class Marker internal constructor(o: MarkerOptions) {
    var position: LatLng? = o.position
    var title: String? = o.title
}
