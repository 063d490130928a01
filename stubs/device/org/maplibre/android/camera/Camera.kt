// STAND-IN, not the real MapLibre Android SDK (org.maplibre.android.camera): a camera is kept as
// plain values; updates are applied at once (no animation).
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds

data class CameraPosition(
    @JvmField val target: LatLng?,
    @JvmField val zoom: Double,
    @JvmField val tilt: Double,
    @JvmField val bearing: Double,
) {
    class Builder() {
        private var target: LatLng? = null
        private var zoom = 0.0
        private var tilt = 0.0
        private var bearing = 0.0

        constructor(from: CameraPosition) : this() {
            target = from.target; zoom = from.zoom; tilt = from.tilt; bearing = from.bearing
        }

        fun target(t: LatLng?): Builder = apply { target = t }
        fun zoom(z: Double): Builder = apply { zoom = z }
        fun tilt(t: Double): Builder = apply { tilt = t }
        fun bearing(b: Double): Builder = apply { bearing = b }
        fun build() = CameraPosition(target, zoom, tilt, bearing)
    }

    companion object {
        @JvmField val DEFAULT = CameraPosition(LatLng(), 0.0, 0.0, 0.0)
    }
}

/** Turns the current camera into the new one. */
fun interface CameraUpdate {
    fun getCameraPosition(current: CameraPosition): CameraPosition
}

object CameraUpdateFactory {
    @JvmStatic
    fun newCameraPosition(p: CameraPosition) = CameraUpdate { p }

    @JvmStatic
    fun newLatLng(t: LatLng) = CameraUpdate { CameraPosition.Builder(it).target(t).build() }

    @JvmStatic
    fun newLatLngZoom(t: LatLng, zoom: Double) = CameraUpdate { CameraPosition.Builder(it).target(t).zoom(zoom).build() }

    /** Centres on the box; the zoom stays as it is (no viewport maths in the stand-in). */
    @JvmStatic
    fun newLatLngBounds(b: LatLngBounds, padding: Int) =
        CameraUpdate { CameraPosition.Builder(it).target(b.center).bearing(0.0).tilt(0.0).build() }

    @JvmStatic
    fun zoomBy(amount: Double) = CameraUpdate { CameraPosition.Builder(it).zoom(it.zoom + amount).build() }
}
