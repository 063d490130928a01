// STAND-IN, not the real MapLibre Android SDK (org.maplibre.android.maps): MapView is a plain
// android View that draws nothing. Its MapLibreMap keeps the style URL, route lines, markers and
// camera it is given, so a test can read them back. A touch on the view counts as a user gesture.
package org.maplibre.android.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import org.maplibre.android.annotations.Marker
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.annotations.Polyline
import org.maplibre.android.annotations.PolylineOptions
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate

private val main = Handler(Looper.getMainLooper())

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

class Style internal constructor(val uri: String) {
    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }
}

class UiSettings {
    var isCompassEnabled = true
    var isLogoEnabled = true
    var isAttributionEnabled = true
    var isRotateGesturesEnabled = true
    var isTiltGesturesEnabled = true
}

class MapLibreMap internal constructor() {
    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)

        companion object {
            const val REASON_API_GESTURE = 1
            const val REASON_DEVELOPER_ANIMATION = 2
            const val REASON_API_ANIMATION = 3
        }
    }

    /** Set once the style given to [setStyle] has "loaded". */
    var style: Style? = null
        private set
    /** The URL last given to [setStyle] (stand-in: readable at once). */
    var styleUrl: String? = null
        private set
    var cameraPosition: CameraPosition = CameraPosition.DEFAULT
    val uiSettings = UiSettings()
    val polylines = mutableListOf<Polyline>()
    val markers = mutableListOf<Marker>()
    private val moveStarted = mutableListOf<OnCameraMoveStartedListener>()

    fun setStyle(url: String, loaded: Style.OnStyleLoaded? = null) {
        styleUrl = url
        main.post {
            if (styleUrl != url) return@post
            val s = Style(url)
            style = s
            loaded?.onStyleLoaded(s)
        }
    }

    fun moveCamera(update: CameraUpdate) { cameraPosition = update.getCameraPosition(cameraPosition) }
    fun animateCamera(update: CameraUpdate) = moveCamera(update)
    fun animateCamera(update: CameraUpdate, durationMs: Int) = moveCamera(update)
    fun easeCamera(update: CameraUpdate, durationMs: Int) = moveCamera(update)

    fun addPolyline(o: PolylineOptions): Polyline = Polyline(o).also { polylines += it }
    fun addMarker(o: MarkerOptions): Marker = Marker(o).also { markers += it }
    fun removeAnnotation(p: Polyline) { polylines.remove(p) }
    fun removeAnnotation(m: Marker) { markers.remove(m) }
    fun removeAnnotations() { polylines.clear(); markers.clear() }
    fun clear() = removeAnnotations()

    fun addOnCameraMoveStartedListener(l: OnCameraMoveStartedListener) { moveStarted += l }
    fun removeOnCameraMoveStartedListener(l: OnCameraMoveStartedListener) { moveStarted -= l }

    internal fun userGesture() =
        moveStarted.toList().forEach { it.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_API_GESTURE) }
}

open class MapView(context: Context) : View(context) {
    /** Stand-in only: the map behind this view, for tests to read back. */
    val mapLibreMap = MapLibreMap()

    init { last = this }

    fun getMapAsync(cb: OnMapReadyCallback) { main.post { cb.onMapReady(mapLibreMap) } }

    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onLowMemory() {}
    fun onDestroy() {}
    fun onSaveInstanceState(outState: Bundle) {}

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) mapLibreMap.userGesture()
        return true
    }

    companion object {
        /** Stand-in only: the MapView created last. */
        @JvmStatic var last: MapView? = null
    }
}
